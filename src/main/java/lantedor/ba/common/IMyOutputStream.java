package lantedor.ba.common;

import java.io.IOException;

public interface IMyOutputStream {
	void close() throws IOException;
	void write(byte[] data) throws IOException;
	/**
	 * In MyOutStream, index is the start offset within data and count the byte count.
	 */
	void write(byte[] data, int index, int count) throws IOException;
	void write(int value) throws IOException;
}
