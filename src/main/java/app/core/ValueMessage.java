/*
 * Protobuf-lite message with one optional int32 field, number 1, plus extension fields and
 * preserved unknown bytes. PARSER runs the stream constructor, which fills the field, passes other
 * tags to parseUnknownField and keeps the unrecognized bytes. Builder collects a value and a
 * presence bit, buildPartial copies them into a new message, and writeTo emits the field only when
 * that bit is set, then extensions and unknown bytes. Serialized size and initialization are
 * computed once and memoized.
 */
package app.core;

import java.io.IOException;

public final class ValueMessage extends GeneratedMessageLite
        .ExtendableMessage<ValueMessage>
{

    /**
     * Bit 1 records whether value was set, so a stored 0 can be told from an absent field.
     */
    private int bitField;
    private int value;
    /**
     * Raw bytes of unrecognized fields, written back verbatim by writeTo.
     */
    private final ByteString unknownFields;

    public static Parser<ValueMessage> PARSER = new AbstractParser<ValueMessage>()
    {
        @Override
        public ValueMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return new ValueMessage(input, extensionRegistry);
        }
    };

    private static final ValueMessage DEFAULT_INSTANCE;

    private ValueMessage(GeneratedMessageLite.ExtendableBuilder<ValueMessage, ?> builder)
    {
        super(builder);

        this.unknownFields = builder.getUnknownFields();
    }

    private ValueMessage(boolean noInit)
    {
        this.unknownFields = ByteString.EMPTY;
    }

    private ValueMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException
    {
        this.initFields();
        ByteString.Output unknownFields2 = ByteString.newOutput();
        CodedOutputStream output = CodedOutputStream.newInstance(unknownFields2, 1);
        int mutable_bitField0_ = 0;
        try
        {
            // Reads until a tag of 0, which marks end of input, or until parseUnknownField reports
            // it cannot continue.
            while (mutable_bitField0_ == 0)
            {
                int tag = 0;
                int tag2 = input.K();
                tag = tag2;
                switch (tag)
                {
                case 0:
                    mutable_bitField0_ = 1;
                    break;
                // Tag 8 is field 1 with varint wire type (1 << 3 | 0); reading it sets the
                // presence bit.
                case 8:
                    this.bitField |= 1;
                    this.value = input.s();
                    break;
                default:
                    if(parseUnknownField(input, output, extensionRegistry, tag)) {
                        continue;
                    }
                    mutable_bitField0_ = 1;
                }
                continue;
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            // The partly filled message rides on the exception, so Builder.mergeFrom can still
            // merge what was read.
            throw e.setUnfinishedMessage(this);
        }
        catch (IOException e)
        {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        }
        finally
        {
            try
            {
                output.flush();
            }
            catch (IOException ignored) {

            }
            finally
            {
                // Runs even on failure, so unknown bytes collected so far are kept.
                unknownFields = unknownFields2.toByteString();
            }
            j();
        }
    }

    public static ValueMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public ValueMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    private void initFields() {
        value = 0;
    }

    static {
        // Built without a builder or stream, so its unknown bytes are empty and its field is 0.
        DEFAULT_INSTANCE = new ValueMessage(true);
        DEFAULT_INSTANCE.initFields();
    }

    public static Builder newBuilder() {
        return Builder.create();
    }

    public static Builder newBuilderFrom(ValueMessage prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    @Override
    public Builder toBuilder() {
        return newBuilderFrom(this);
    }

    public static final class Builder
            extends GeneratedMessageLite.ExtendableBuilder<ValueMessage, Builder>
    {
        private int bitField;
        private int value;

        private Builder() {
            this.initFields();
        }

        private static Builder create() {
            return new Builder();
        }

        @Override
        public Builder clone() {
            // Clones through a partial build, so an uninitialized state is copied without
            // throwing.
            return create().mergeFrom(this.buildPartial());
        }

        @Override
        public ValueMessage build() {
            ValueMessage result = this.buildPartial();
            // build differs from buildPartial only by throwing when isInitialized is false.
            if (!result.isInitialized()) {
                throw AbstractMessageLite
                        .Builder
                        .newUninitializedMessageException(result);
            }
            return result;
        }

        public ValueMessage buildPartial() {
            ValueMessage result = new ValueMessage(this);
            int from_bitField0_ = this.bitField;
            int to_bitField0_ = 0;
            // Only the presence bit is carried over; value is copied even when unset, keeping its
            // initial 0.
            if ((from_bitField0_ & 1) == 1)
                to_bitField0_ |= 1;
            result.value = this.value;
            result.bitField = to_bitField0_;
            return result;
        }

        @Override
        public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            ValueMessage parsedMessage = null;
            try
            {
                parsedMessage = (ValueMessage)PARSER.parsePartialFrom(input, extensionRegistry);
            }
            catch (InvalidProtocolBufferException e)
            {
                // On a parse error the partial message is still merged in the finally block before
                // the exception propagates.
                parsedMessage = (ValueMessage) e.getUnfinishedMessage();
                throw e;
            }
            finally
            {
                if (parsedMessage != null)
                {
                    this.mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        @Override
        public Builder mergeFrom(ValueMessage other) {
            // Merging the shared default changes nothing; otherwise a set value overwrites this
            // one, e.g. merging value 5 into a builder holding 3 leaves 5, while an unset value
            // leaves 3.
            if (other == ValueMessage.getDefaultInstance()) {
                return this;
            }
            if (other.hasValue()) {
                setValue(other.getValue());
            }
            mergeExtensionFields(other);
            // Unknown bytes accumulate, this builder's first and the other message's after.
            setUnknownFields(getUnknownFields().concat(other.unknownFields));
            return this;
        }

        public Builder setValue(int value) {
            this.bitField |= 1;
            this.value = value;
            return this;
        }

        private void initFields() {
        }
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException
    {
        // Called first so the size is memoized before writing.
        getSerializedSize();
        GeneratedMessageLite
                .ExtendableMessage<ValueMessage>
                .ExtensionWriter extensionWriter = v();
        if ((this.bitField & 1) == 1) {
            output.a0(1, this.value);
        }
        // Extensions numbered below 200 follow field 1, then the unknown bytes are appended.
        extensionWriter.writeUntil(200, output);
        output.i0(this.unknownFields);
    }

    /**
     * -1 means not yet computed; later calls return the cached size.
     */
    private int memoizedSerializedSize = -1;

    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField & 1) == 1) {
            size += CodedOutputStream.o(1, this.value);
        }
        size += this.q();
        size += this.unknownFields.size();
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public Parser<ValueMessage> getParserForType() {
        return PARSER;
    }

    /**
     * -1 means unchecked, 0 known false and 1 known true, so the check runs once per message.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }
        if (!p()) {
            this.memoizedIsInitialized = 0;
            return false;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }

    public int getValue() {
        return this.value;
    }

    public boolean hasValue() {
        return (this.bitField & 1) == 1;
    }
}
