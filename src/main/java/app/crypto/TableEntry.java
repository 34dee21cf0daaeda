package app.crypto;

/**
 * An entry of the precomputation: a point and its 16-word values.
 *
 */
class TableEntry {
	public Point2 state;
	public int[] values;

	/**
	 * Both parts are allocated here so callers can copy into them directly.
	 */
	public TableEntry() {
		state = new Point2();
		values = new int[16];
	}
}
