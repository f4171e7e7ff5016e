/*
 * Byte transform set up by key that reports a block size and maps buffers.
 */
package app.core;

interface ByteTransform {
    void init(byte[] key);

    int getBlockSize();

    byte[] transform(byte[] buffer);
}
