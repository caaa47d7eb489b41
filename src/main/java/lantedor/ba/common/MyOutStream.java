/*
 * Forwards writes to an OutputStream when built with one; otherwise stores them as boxed bytes in
 * the SynchronizedLinkedList, which a MyInpStream built on the same list can read. available
 * counts queued bytes and is 0 in stream mode; close only closes a wrapped stream.
 */
package lantedor.ba.common;

import java.io.IOException;
import java.io.OutputStream;

public class MyOutStream implements IMyOutputStream {
	private SynchronizedLinkedList<Byte> list = null;
	private OutputStream stream = null;
	
	public MyOutStream(SynchronizedLinkedList<Byte> list) {
		this.list = list;
	}
	
	public MyOutStream(OutputStream stream){
		this.stream = stream;
	}
	
	public int available(){
		if(list == null)
			return 0;
		return list.size();
	}
	
	@Override
	public void close() throws IOException {
		if(stream != null)
			stream.close();
		
	}

	@Override
	public void write(int value) throws IOException {
		if(stream == null)
		{
			// The cast keeps the low 8 bits, so 0x1FF is queued as (byte)0xFF.
			list.add((byte)value);
		}else
		{
			stream.write(value);
		}
	}

	@Override
	public void write(byte[] data) throws IOException {
		if(stream == null)
		{
			Byte[] d = new Byte[data.length];
			for(int i = 0; i < data.length; i++)d[i] = data[i];
			list.add(d);
		}else
		{
			stream.write(data);
		}		
	}

	@Override
	public void write(byte[] data, int index, int count) throws IOException {
		if(stream == null)
		{
			Byte[] d = new Byte[count];
			for(int i = 0; i < count; i++)d[i] = data[index + i];
			list.add(d);
		}else
		{
			stream.write(data, index, count);
		}		
	}

}
