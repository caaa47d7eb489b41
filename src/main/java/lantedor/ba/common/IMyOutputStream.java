package lantedor.ba.common;

import java.io.IOException;

public interface IMyOutputStream {
	void close() throws IOException;
	void write(byte[] data) throws IOException;
	/**
	 * In MyOutStream, i1 is the start offset within data and i2 the byte count.
	 */
	void write(byte[] data, int i1, int i2) throws IOException;
	void write(int i1) throws IOException;
}
