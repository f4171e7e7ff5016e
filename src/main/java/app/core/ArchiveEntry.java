/*
 * Extends zip4j's ZipHeader with the fields of one central-directory record: comment, extra data,
 * local-header extra data, local header offset, flags, start disk and a needed version. Each field
 * is set and read through plain accessors, and the constructor stamps the record type.
 */
package app.core;

import net.lingala.zip4j.headers.HeaderSignature;
import net.lingala.zip4j.model.ZipHeader;

public class ArchiveEntry extends ZipHeader {
    private String comment;

    private byte[] extra;

    private byte[] localExtra;

    private long localHeaderOffset;

    private int flg;

    private int diskStart;

    /**
     * Stays 0 until setVersionNeeded stores a value.
     */
    private int lv = 0;

    public ArchiveEntry() {

        super();
        // Tags every new entry with the central-directory signature, so the inherited header
        // reports that record type without the caller setting it.
        setSignature(HeaderSignature.CENTRAL_DIRECTORY);
    }

    public int getFlags() {
        return flg;
    }

    public void setFlags(int value) {
        flg = value;
    }

    public byte[] getExtra() {

        return extra;
    }

    public void setExtra(byte[] value) {
        extra = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        comment = value;
    }

    public void setVersionNeeded(int version) {
        lv = version;
    }

    public void setLocalExtra(byte[] data) {
        this.localExtra = data;
    }

    public long getLocalHeaderOffset() {
        return this.localHeaderOffset;
    }

    public void setLocalHeaderOffset(long value) {
        this.localHeaderOffset = value;
    }

    public int getDiskStart() {
        return diskStart;
    }

    public void setDiskStart(int value) {
        diskStart = value;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
