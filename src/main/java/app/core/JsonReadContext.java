/*
 * Tracks one level of JSON nesting while parsing: a type code, an entry index, the current field
 * name and value, the start line and column, and the enclosing level. Levels chain from a root of
 * type 0 to children that createChildArray makes with type 1 and createChildObject with type 2.
 * Each level caches a single child and resets it on reuse, so a child is only valid until its
 * parent opens another.
 */
package app.core;

import com.fasterxml.jackson.core.c;
import com.fasterxml.jackson.core.d;

public final class JsonReadContext extends JsonContext {
    protected JsonReadContext child;
    protected String currentName;
    protected Object currentValue;
    protected final JsonReadContext parent;
    protected DuplicateDetector dups;
    protected int startLine;
    protected int startColumn;

    public JsonReadContext(JsonReadContext parent, DuplicateDetector dups, int type, int lineNr, int colNr) {
        this.parent = parent;
        this.dups = dups;
        this.type = type;
        this.startLine = lineNr;
        this.startColumn = colNr;
        this.index = -1;
    }

    /**
     * The exception carries the detector's source only when it is a c; otherwise it gets null.
     */
    private void _checkDup(DuplicateDetector dups, String str) throws d {
        if (dups.isDuplicate(str)) {
            Object src = dups.getSource();
            throw new JsonParsingException(src instanceof c ? (c) src : null, "Duplicate field '" + str + "'");
        }
    }

    /**
     * Only currentValue is cleared; currentName stays until reset.
     */
    public JsonReadContext exit() {
        this.currentValue = null;
        return this.parent;
    }

    public JsonReadContext createChildArray(int lineNr, int colNr) {
        JsonReadContext ctxt = this.child;
        if (ctxt == null) {
            // The child gets its own detector derived from this one, so names are checked per
            // nesting level.
            JsonReadContext jsonReadContext = new JsonReadContext(this, this.dups == null ? null : this.dups.createChild(), 1, lineNr, colNr);
            this.child = jsonReadContext;
            return jsonReadContext;
        }
        ctxt.reset(1, lineNr, colNr);
        return ctxt;
    }

    public JsonReadContext createChildObject(int lineNr, int colNr) {
        JsonReadContext ctxt = this.child;
        if (ctxt == null) {
            JsonReadContext jsonReadContext = new JsonReadContext(this, this.dups == null ? null : this.dups.createChild(), 2, lineNr, colNr);
            this.child = jsonReadContext;
            return jsonReadContext;
        }
        ctxt.reset(2, lineNr, colNr);
        return ctxt;
    }

    /**
     * Index starts at -1: the first call gives 0 and returns false, later calls return true; a
     * root of type 0 always returns false.
     */
    public boolean moveNext() {
        this.index++;
        if (this.type == 0) {
            return false;
        }
        return this.index > 0;
    }

    protected void reset(int type, int lineNr, int colNr) {
        this.type = type;
        this.index = -1;
        this.startLine = lineNr;
        this.startColumn = colNr;
        this.currentName = null;
        this.currentValue = null;
        // Resetting the detector stops names from an earlier sibling object counting as
        // duplicates.
        if (this.dups != null) {
            this.dups.reset();
        }
    }

    public void setCurrentName(String name) throws d {
        // The name is stored before the check, so it stays set even when a duplicate throws.
        this.currentName = name;
        if (this.dups != null) {
            _checkDup(this.dups, name);
        }
    }

    public static JsonReadContext createRoot(DuplicateDetector dups) {
        return new JsonReadContext(null, dups, 0, 1, 0);
    }

    @Override
    public String getCurrentName() {
        return this.currentName;
    }

    public JsonReadContext getParent() {
        return this.parent;
    }

    public SourceLocation createLocation(Object srcRef) {
        return new SourceLocation(srcRef, -1L, this.startLine, this.startColumn);
    }
}
