package app.crypto;

/**
 * An entry of the precomputation: a point and its Z in 16 words.
 *
 */
class TableEntry {
	public CombPoint point;
	public int[] z;

	/**
	 * Both parts are allocated here so callers can copy into them directly.
	 */
	public TableEntry() {
		point = new CombPoint();
		z = new int[16];
	}
}
