package app.crypto;

/**
 * Array copies and the wake-up of threads waiting on a monitor.
 */
final class ArrayUtil {

	private ArrayUtil() {
	}

	static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}

	/**
	 * Wakes every thread waiting on the monitor of lock.
	 */
	static void signal(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
