package app.core;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Holds a message that is lazily parsed from its serialized bytes on first access.
 */
public class LazyMessageHolder {

    protected volatile MessageLite value;
    private ByteString bytes;
    private volatile boolean parsed;
    private ExtensionRegistryLite extensionRegistry;


    /**
     * Double-checked locking: the volatile value lets the unlocked check skip the lock once set,
     * and the second check stops two threads from parsing twice.
     */
    protected void ensureInitialized(MessageLite typeInstance) {
        if (value != null) {
            return;
        }

        synchronized (this) {
            if (value != null) {
                return;
            }

            try {
                if (bytes != null) {
                    // If parsing throws, value stays null and the next call tries again.
                    value = (MessageLite) typeInstance.getParserForType().parseFrom(bytes, extensionRegistry);
                } else {
                    // With no bytes, the given instance itself becomes the value.
                    value = typeInstance;
                }
            } catch (IOException ignore) {
                // We can't throw an IOException here, so the failure is ignored.
            }
        }
    }

    /**
     * The parsed flag is set only by replaceValue, so until then the size comes from the stored
     * bytes, or from the current value (or zero) when there are no bytes.
     */
    public int getSerializedSize() {
        if (parsed) {
            return value.getSerializedSize();
        } else {
            return bytes != null ? bytes.size() : (value != null ? value.getSerializedSize() : 0);
        }
    }

    public MessageLite getValueOrDefault(MessageLite defaultValue) {
        ensureInitialized(defaultValue);
        return value;
    }

    /**
     * Drops the bytes and marks the holder parsed, so later size queries read from the new value.
     */
    public MessageLite replaceValue(MessageLite replace) {
        MessageLite prev = value;
        value = replace;
        bytes = null;
        parsed = true;
        return prev;
    }
}
