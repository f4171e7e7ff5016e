/*
 * Base for Jackson JSON generators on top of GeneratorBase, holding the I/O context, an escape
 * table, the highest character left unescaped and whether field names go unquoted. All of these
 * are derived from the feature bits at construction, and the last two can be changed later.
 * verifyValueWrite turns a write-context status code into the matching pretty-printer call, or
 * into an error when a field name is expected.
 */
package app.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.base.GeneratorBase;
import com.fasterxml.jackson.core.io.CharTypes;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.IOException;

public abstract class JsonGeneratorBase extends GeneratorBase {
    protected static final int[] ESCAPE_CODES = CharTypes.get7BitOutputEscapes();

    protected SerializableString _rootValueSeparator = DefaultPrettyPrinter.DEFAULT_ROOT_VALUE_SEPARATOR;

    protected final IOContext ioContext;

    protected boolean unquotedFieldNames;
    protected int[] escapeTable;
    protected int highestNonEscapedChar;

    public JsonGeneratorBase(IOContext ctxt, int features, ObjectCodec parentCodec)
    {
        super(features, parentCodec);
        this.ioContext = ctxt;
        if (JsonGenerator.Feature.ESCAPE_NON_ASCII.enabledIn(features)) {
            // With ESCAPE_NON_ASCII on, every character above 127 is escaped; otherwise the field
            // keeps its default of 0.
            this.highestNonEscapedChar = 127;
        }

        // Every instance starts from the shared 7-bit escape table.
        this.escapeTable = ESCAPE_CODES;
        // Field names go unquoted exactly when QUOTE_FIELD_NAMES is disabled in the features.
        this.unquotedFieldNames = !JsonGenerator.Feature.QUOTE_FIELD_NAMES.enabledIn(features);
    }

    protected void reportCannotWriteName(String typeMsg) throws IOException {
        this._reportError(String.format("Can not %s, expecting field name (context: %s)", typeMsg, this._writeContext.typeDesc()));
    }

    /**
     * Status 0 begins array or object content, 1 writes the array value separator, 2 the separator
     * between a field name and its value, and 3 the root separator. Status 5 means a name was
     * expected and reports an error; any other code, 4 included, is an internal error.
     */
    protected void verifyValueWrite(String typeMsg, int status) throws IOException {
        switch(status) {
            case 0:
                if (this._writeContext.inArray()) {
                    this._cfgPrettyPrinter.beforeArrayValues(this);
                } else if (this._writeContext.inObject()) {
                    this._cfgPrettyPrinter.beforeObjectEntries(this);
                }
                break;
            case 1:
                this._cfgPrettyPrinter.writeArrayValueSeparator(this);
                break;
            case 2:
                this._cfgPrettyPrinter.writeObjectFieldValueSeparator(this);
                break;
            case 3:
                this._cfgPrettyPrinter.writeRootValueSeparator(this);
                break;
            case 5:
                this.reportCannotWriteName(typeMsg);
                break;
            default:
                this._throwInternal();
        }

    }

    public JsonGenerator setHighestNonEscapedChar(int charCode) {
        // Negative codes are clamped to 0, so an argument of -5 stores 0; returning this allows
        // chained setup calls.
        this.highestNonEscapedChar = charCode < 0 ? 0 : charCode;
        return this;
    }

    public JsonGenerator setRootSeparator(SerializableString sep) {
        // Stores the separator in _rootValueSeparator and returns this for chaining.
        this._rootValueSeparator = sep;
        return this;
    }
}
