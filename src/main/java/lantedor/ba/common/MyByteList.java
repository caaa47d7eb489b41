/*
 * A byte queue over a fixed 16384-byte array: add writes at stop, removeFirst reads at start, and
 * every operation locks on locker. Indices never wrap, so consumed space is reused only through
 * clear or move; writing past the end of the array throws.
 */
package lantedor.ba.common;

public class MyByteList {
	private final int maxSize = 1024 * 16;

	private byte[] myList = new byte[maxSize];
	private Boolean locker = new Boolean(true);
	private int start;
	private int stop;
	
	public MyByteList() {
		start = 0;
		stop = 0;
	}
	
	public void add(byte d) {
		synchronized (locker) {
			myList[stop++] = d;
		}
	}

	public int size() {
		synchronized (locker) {
			return stop - start;
		}
	}
	public boolean isEmpty() {
		synchronized (locker) {
			return start == stop;
		}
	}

	public byte removeFirst() {
		synchronized (locker) {
			return myList[start++];
		}
	}
	
	/**
	 * Shifts unread bytes down by offs: start 100, stop 150, move(100) leaves them at 0..49 with
	 * start 0 and stop 50; if offs exceeds start nothing moves.
	 */
	public void move(int offs) {
		synchronized (locker) {
			if(start - offs >= 0)
			{
				System.arraycopy(myList, start, myList, start - offs, stop - start);
				start -= offs;
				stop -= offs;
			}
		}
	}

	public void add(byte[] buffer, int bufferIndex, int length) {
		synchronized (locker) {
			System.arraycopy(buffer, bufferIndex, myList, stop, length);
			stop += length;
		}
	}

	public void add(byte[] buffer) {
		synchronized (locker) {
			System.arraycopy(buffer, 0, myList, stop, buffer.length);
			stop += buffer.length;
		}
	}

	public void clear() {
		synchronized (locker) {
			start = stop = 0;
		}
	}
}
