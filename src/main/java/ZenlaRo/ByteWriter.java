/*
 * Receives bytes as a slice of a caller's array; ByteSink implements it.
 */
package ZenlaRo;

/**
 * Takes bytes.
 */
public interface ByteWriter {

    void write(byte[] buffer, int offset, int length);
}
