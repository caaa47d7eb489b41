/*
 * Presents either a shared SynchronizedLinkedList<Byte> or an InputStream as an IMyInputStream.
 * For an InputStream, a background thread sleeps 10 ms whenever nothing is available and otherwise
 * queues what read returns, until close() nulls the field or an exception ends it; reads never
 * wait and return only what is already queued, possibly zero bytes.
 */
package lantedor.ba.common;

import java.io.IOException;
import java.io.InputStream;

public class MyInpStream implements IMyInputStream {

	private InputStream inp;
	private SynchronizedLinkedList<Byte> list;
	private int available = 0;

	public MyInpStream(SynchronizedLinkedList<Byte> list) {
		this.list = list;
	}

	public MyInpStream(InputStream inp) {
		this.inp = inp;
		list = new SynchronizedLinkedList<Byte>();
		new Thread() {
			@Override
			public void run() {
				try {
					int size;
					byte data[] = new byte[2048];
					// runs until close() clears the stream
					while (MyInpStream.this.inp != null) {
						if (MyInpStream.this.inp.available() > 0) {
							size = MyInpStream.this.inp.read(data);
							for (int i = 0; i < size; i++) {
								list.add(data[i]);
							}
						} else
							sleep(10);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	public int available() {
		return list.size();
	}

	public void close() throws IOException {
		if (inp != null)
			inp.close();
		inp = null;
	}

	public int read(byte[] data) {
		int index = 0;
		while (list.size() > 0 && index < data.length) {
			data[index++] = list.removeFirst();
		}
		return index;
	}

	public int read(byte[] data, int index, int count) {
		int i;
		for (i = index; i < index + count; i++) {
			if (list.size() == 0)
				break;
			data[i] = list.removeFirst();
		}
		return i - index;
	}

	/**
	 * Throws NoSuchElementException when nothing is queued, so check available() first.
	 */
	public byte read() {
		return list.removeFirst();
	}
}
