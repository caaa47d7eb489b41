/*
 * Minimal byte input interface; read() returns a byte, so it has no -1 end-of-stream value.
 */
package lantedor.ba.common;

import java.io.IOException;

public interface IMyInputStream {
	void close() throws IOException;
	
	byte read();
	
	int read(byte[] buffer);
	
	int read(byte[] buffer, int offset, int length);
	
	int available();
}
