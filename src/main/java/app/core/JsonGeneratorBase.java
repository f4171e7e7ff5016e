package app.core;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public abstract class JsonGeneratorBase extends BaseJsonGenerator {
    protected static final int[] ESCAPE_CODES = CharEscapes.outputEscapeCodes();

    protected SeparatorText _rootValueSeparator = PrettyPrintDefaults.DEFAULT_ROOT_SEPARATOR;

    protected final IoBufferContext ioContext;

    protected boolean unquotedFieldNames;
    protected int[] escapeTable;
    protected int highestNonEscapedChar;

    public JsonGeneratorBase(IoBufferContext ctxt, int features, JsonCodec parentCodec)
    {
        super(features, parentCodec);
        this.ioContext = ctxt;
        // Only this feature sets a limit; without it highestNonEscapedChar stays 0.
        if (JsonGenerator.Feature.ESCAPE_NON_ASCII.enabledIn(features)) {
            this.highestNonEscapedChar = 127;
        }

        this.escapeTable = ESCAPE_CODES;
        // Field names go unquoted only when QUOTE_FIELD_NAMES is off.
        this.unquotedFieldNames = !JsonGenerator.Feature.QUOTE_FIELD_NAMES.enabledIn(features);
    }

    protected void reportCannotWriteName(String typeMsg) throws IOException {
        this.reportError(String.format("Can not %s, expecting field name (context: %s)", typeMsg, this.writeContext.typeDescription()));
    }

    /**
     * status picks the separator: 0 first value in an array or object, 1 next array element, 2
     * value after a field name, 3 next root value, 5 a value where a name is required. 4 and any
     * other code end in throwInternal.
     */
    protected void verifyValueWrite(String typeMsg, int status) throws IOException {
        switch(status) {
            case 0:
                if (this.writeContext.inArray()) {
                    this.prettyPrinter.beforeArrayValues(this);
                } else if (this.writeContext.inObject()) {
                    this.prettyPrinter.beforeObjectEntries(this);
                }
                break;
            case 1:
                this.prettyPrinter.writeArrayValueSeparator(this);
                break;
            case 2:
                this.prettyPrinter.writeObjectFieldValueSeparator(this);
                break;
            case 3:
                this.prettyPrinter.writeRootValueSeparator(this);
                break;
            case 5:
                this.reportCannotWriteName(typeMsg);
                break;
            default:
                this.throwInternal();
        }

    }

    public JsonGenerator setHighestNonEscapedChar(int charCode) {
        // Negative limits are clamped to 0.
        this.highestNonEscapedChar = charCode < 0 ? 0 : charCode;
        return this;
    }

    public JsonGenerator setRootSeparator(SeparatorText sep) {
        this._rootValueSeparator = sep;
        return this;
    }
}
