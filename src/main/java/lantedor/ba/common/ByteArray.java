/*
 * A fixed 65536-byte buffer with a public Size count that starts at zero.
 */
package lantedor.ba.common;

public class ByteArray {
	private static final int maxSize = 64*1024;
    public byte[] Array = new byte[maxSize];
    public int Size = 0;	
}
