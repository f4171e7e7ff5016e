package app.core;

import java.io.InputStream;

/**
 * Parses one MessageType from several input forms. Each overload throws InvalidMessageException on
 * unparseable input.
 */
public interface MessageParser<MessageType> {
  MessageType parseFrom(ByteSequence data, ExtensionRegistry extensionRegistry)
  throws InvalidMessageException;

  MessageType parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
          throws InvalidMessageException;

  MessageType parseDelimitedFrom(InputStream input, ExtensionRegistry extensionRegistry)
          throws InvalidMessageException;

  MessageType parseFrom(CodedInput input, ExtensionRegistry extensionRegistry)
          throws InvalidMessageException;
}
