/*
 * Declares a generic contract for turning a ByteString, an InputStream, a delimited InputStream or
 * a CodedInputStream into a MessageType, each taking an ExtensionRegistryLite for resolving
 * extensions.
 */
package app.core;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

/**
 * Parses one MessageType from several input forms. Each overload throws
 * InvalidProtocolBufferException on unparseable input.
 */
public interface MessageParser<MessageType> {
  MessageType parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
  throws InvalidProtocolBufferException;

  MessageType parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException;

  MessageType parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException;

  MessageType parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException;
}
