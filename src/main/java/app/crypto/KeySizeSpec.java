package app.crypto;

/**
 * A range of legal sizes in bits: from min to max in steps of skip (0 when min is the only one).
 */
class KeySizeSpec {
	final int min;
	final int max;
	final int skip;

	KeySizeSpec(int min, int max, int skip) {
		this.min = min;
		this.max = max;
		this.skip = skip;
	}

	boolean contains(int size) {
		return size >= min && size <= max && (skip == 0 ? size == min : (size - min) % skip == 0);
	}
}
