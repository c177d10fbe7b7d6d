package eu.alvavan.common.device;

import java.util.Observable;

/**
 * Fixed-capacity FIFO of ints that notifies observers once after data arrives, when a notification
 * was requested.
 */
public class RingBuffer extends Observable {
	private int[] buffer;
	private int capacity;
	private int writeIndex;
	private int readIndex;
	private int count;
	/**
	 * One-shot flag: cleared by each notification, so observers must set it again to hear of later
	 * data.
	 */
	private boolean notifyPending;
	
	public RingBuffer(int capacity) {
		this.capacity = capacity;
		buffer = new int[capacity];
		clear();
		// Set after clear() so a fresh buffer starts with no notification requested.
		this.notifyPending = false;
	}
	
	/**
	 * empty ring buffer
	 */
	public synchronized void clear() {
		writeIndex = 0;
		readIndex = 0;
		count = 0;
	}
	
	private void notifyIfPending() {
		if (notifyPending) {
			notifyPending = false;
			setChanged();
			notifyObservers();
		}
	}
	
	/**
	 * if set to true, the next add operation that adds elements to the ring buffer
	 * will notify the observers.
	 * if there are already elements to be processed in the buffer, this method will
	 * trigger notification immediately.
	 * 
	 * @param pending
	 */
	public synchronized void setNotifyPending(boolean pending) {
		// Synchronized, so count is read under the lock here.
		notifyPending = pending;
		if (pending && count > 0) {
			notifyIfPending();
		}
	}
	
	// values are dropped while the buffer is full
	private void push(int value) {
		// When full, new values are lost and the oldest are kept.
		if (count == capacity) return;
		buffer[writeIndex] = value;
		writeIndex++;
		if (writeIndex == capacity) writeIndex = 0;
		count++;
	}
	
	public synchronized void add(int value) {
		push(value);
		notifyIfPending();
	}

	public void addAll(int[] buffer) { 
		synchronized (this) {
			if (buffer == null || buffer.length == 0) return;
			for (int i = 0; i < buffer.length; i++) {
				push(buffer[i]);
			}
			// Notifies at most once per batch, not per value.
			notifyIfPending();
		}
	}
	
	public synchronized int poll() {
		// Integer.MIN_VALUE marks an empty buffer, so that value cannot be told apart from real
		// data.
		if (count == 0) return Integer.MIN_VALUE;
		int result = buffer[readIndex];
		count--;
		readIndex++;
		if (readIndex == capacity) readIndex = 0;
		return result;
	}
	
	public int[] drain() {
		synchronized(this) {
			int s = size();
			// An empty buffer gives null, not an empty array.
			if (s == 0) return null;
			int[] result = new int[s];
			for (int i = 0; i < result.length; i++) {
				result[i] = poll();
			}
			return result;
		}
	}
	
	public int size() {
		return count;
	}
}
