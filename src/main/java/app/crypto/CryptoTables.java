/*
 * Builds three shared precomputed point tables lazily, each at most once under double-checked
 * locking with its own lock. initSeeds fills seedA, seedB and seedC in order; buildCpTable starts
 * from seedB and buildPoints from seedC, so those tables hold meaningful points only after
 * initSeeds has run. buildPoints also stores maskWords as a side effect, and it calls initParams
 * first when mathParams is unset.
 */
package app.crypto;

/**
 * Lazily built precomputed tables for point arithmetic.
 *
 */
class CryptoTables {
	public static int combBlocks;
	public static int combTeeth;
	public static int combSpacing;
	public static volatile CombPoint[] pointTable = null;
	public static volatile Ed448AffinePoint[] cpTable;
	public static int[] maskWords;
	public static ModulusParams mathParams = null;

	// Seed 'A'.
	private static SeedPoint seedA = new SeedPoint();

	// Seed 'B'.
	private static Ed448AffinePoint seedB = new Ed448AffinePoint();

	// Seed 'C'.
	private static Ed448Point seedC = new Ed448Point();

	private static final int[] constants =

	{ 1420278541, -595116691, 1916432554, -560775795, 1361693039, 1001465014, -2093622250 };

	/**
	 * Read once outside the lock and again inside it, so that only the first of several racing
	 * callers fills the seeds.
	 */
	private static volatile Boolean initialized = false;
	private static Object lockA = new Object();
	private static Object lockB = new Object();
	private static Object lockC = new Object();

	public static void initSeeds()
		throws CryptoException {
		if (!initialized) {
			synchronized (lockA) {
				if (!initialized) {
					EdPointOps.initSeedPoint(seedA);
					EdPointOps.fillFromSeed(seedB, seedA);
					EdPointOps.toExtended(seedC, seedB);
					initialized = true;
				}
			}
		}
	}

	/**
	 * Builds the point table once.
	 */
	public static void initPoints()
		throws CryptoException {
		// A null or empty table counts as unbuilt. If buildPoints returns null, pointTable stays
		// null and the next call tries again.
		if (pointTable == null || pointTable.length == 0) {
			synchronized (lockB) {
				if (pointTable == null || pointTable.length == 0) {
					combBlocks = 8;
					combTeeth = 4;
					combSpacing = 14;
					// With 8 blocks, 4 teeth and spacing 14, the product is 448, which passes the
					// lower bound of 446 in buildPoints.
					pointTable = buildPoints(combBlocks, combTeeth, combSpacing);
				}
			}
		}
	}

	public static void initCpTable()
		throws CryptoException {
		if (cpTable == null || cpTable.length == 0) {
			synchronized (lockC) {
				if (cpTable == null || cpTable.length == 0) {
					cpTable = buildCpTable();
				}
			}
		}
	}

	public static Ed448AffinePoint[] buildCpTable()
		throws CryptoException {
		// Returns the table already built, if any. Otherwise entry 0 is a copy of seedB and each
		// later entry is the previous one doubled, so entry i is seedB doubled i times, through
		// 447 doublings.
		if (cpTable == null || cpTable.length == 0) {
			int i;
			Ed448AffinePoint temp = new Ed448AffinePoint();
			EdPointOps.copy(temp, seedB);
			Ed448AffinePoint[] table = new Ed448AffinePoint[448];

			for (i = 0; i < table.length; i++)
				table[i] = new Ed448AffinePoint();

			EdPointOps.copy(table[0], temp);

			for (i = 1; i <= table.length - 1; i++)
			{
				EdPointOps.doublePoint(temp);
				EdPointOps.copy(table[i], temp);
			}

			return table;
		}

		return cpTable;
	}

	/**
	 * Make a table of nodes.
	 */
	private static CombPoint[] buildPoints(
			int a,
			int b,
			int c)
			throws CryptoException {
		if (a < 1 || b < 1 || c < 1 || a * b * c < 446) {
			return null;
		}

		int i;
		int j;

		Ed448Point scalar0 = new Ed448Point();
		Ed448Point difference = new Ed448Point();
		TableEntry out = new TableEntry();
		int[] temp = new int[16];

		if (mathParams == null)
			initParams();

		EdPointOps.copy(scalar0, seedC);
		TableEntry[] precalc = new TableEntry[b - 1];

		for (i = 0; i < precalc.length; i++) {
			precalc[i] = new TableEntry();
		}

		// Shift binds looser than minus, so this is a << (b - 1): 8 << 3 = 64 entries.
		int[][] base0 = new int[a << b - 1][];
		int[][] base = new int[a << b - 1][];
		CombPoint[] nodes = new CombPoint[a << b - 1];

		for (i = 0; i < nodes.length; i++) {
			nodes[i] = new CombPoint();
		}

		for (i = 0; i < base0.length; i++) {
			base0[i] = new int[16];
			base[i] = new int[16];
		}

		int[] scalarWords = new int[28];
		// For 448 bits this is 448 / 32 + 1 = 15 words.
		int scalarInts = (a * b * c / 32) + 1;

		if (scalarInts < 14)
			throw new CryptoException("Should not happen.");

		int[] p_ScalarInts = new int[scalarInts];

		for (i = 0; i < scalarInts; i++)
			p_ScalarInts[i] = -1; // all bits set.

		// Adds 1 << (448 % 32) = 1 to the all-ones top word, which wraps it to 0. The array
		// becomes 14 words of all ones and a zero word before reduceModulo runs.
		p_ScalarInts[scalarInts - 1] =
			(int)((p_ScalarInts[scalarInts - 1] & 0xffffffffL)
			+ ((1 << ((a * b * c) % 32)) & 0xffffffffL));

		EdPointOps.reduceModulo(p_ScalarInts, scalarInts, 0, mathParams);

		// Two halves of 14 words each:
		int sOff = 14 * (p_ScalarInts[0] & 1);
		int nOff = 14 * ((~p_ScalarInts[0]) & 1);

		for (i = 0; i <= 13; i++)
			scalarWords[sOff + i] = p_ScalarInts[i];

		EdPointOps.mulInto(
				scalarWords,
				nOff,
				p_ScalarInts,
				14,
				mathParams.words,
				mathParams.length,
				-1);

		// initParams sets offset to 30, so 1 << 30 is added to word nOff + 13.
		if (mathParams.offset > 0)
			scalarWords[nOff + (mathParams.size - 1)] =
				(int)((scalarWords[nOff + (mathParams.size - 1)] & 0xffffffffL)
				+ ((1 << mathParams.offset) & 0xffffffffL));

		maskWords = scalarWords;

		int group;

		for (group = 0; group <= (a - 1); group++)
		{
			int iteration;

			// Each tooth except the first adds the running point to difference. Between teeth the
			// point is doubled once, saved into precalc, then doubled c - 1 more times. The last
			// tooth of the last group stops before doubling.
			for (iteration = 0; iteration <= b - 1; iteration++) {
				if (iteration > 0)
				{
					EdPointOps.toEntry(out, scalar0);
					EdPointOps.addEntry(difference, out);
				} else
					EdPointOps.copy(difference, scalar0);

				if (iteration == b - 1 && group == a - 1)
					break;

				EdPointOps.doublePoint(scalar0);

				if (iteration < b - 1)
					EdPointOps.toEntry(precalc[iteration], scalar0);

				for (j = 0; j <= c - 2; j++)
					EdPointOps.doublePoint(scalar0);
			}

			int bit;
			int slot, gray;
			int step;
			step = 0;

			while (true) {
				// Slots ((group + 1) << 3) - 1 XOR gray cover one group of 8. For group 0, 7 XOR 0
				// to 7 XOR 7 gives slots 0 to 7.
				gray = step ^ (step >>> 1); // Gray code of step.
				slot = ((group + 1) << (b - 1)) - 1;
				slot = slot ^ gray;
				EdPointOps.toEntry(out, difference);
				EdPointOps.copy(nodes[slot], out.point);
				EdPointOps.copy(base0[slot], out.z);

				// Stops after step 7, giving 8 entries per group and 64 in all.
				if (step >= ((1 << (b - 1)) - 1)) {
					break;
				}

				step++;
				// Adjacent Gray codes differ in one bit, and the loop below finds its index. At
				// step 2, codes 3 and 1 differ in bit 1; the code for step 1 lacks that bit, so
				// precalc[1] is subtracted.
				bit = step ^ (step >>> 1); // Gray code of step.
				gray = (step - 1) ^ ((step - 1) >>> 1);
				int changedBits = gray ^ bit; // bits differ in 1 place.
				bit = 0;

				while (changedBits > 1) {
					changedBits >>>= 1;
					bit++;
				}

				if ((gray & (1 << bit)) > 0)
					EdPointOps.addEntry(difference, precalc[bit]);
				else
					EdPointOps.subEntry(difference, precalc[bit]);
			}
		}

		// Every z from base0 goes through invertAll at once. Each node's x, y and t is then
		// multiplied by its entry in base and reduced.
		EdPointOps.invertAll(base, base0, a << (b - 1));

		for (i = 0; i <= (a << (b - 1)) - 1; i++) {
			EdPointOps.mul(temp, nodes[i].x, base[i]);
			EdPointOps.reduce(temp);
			EdPointOps.copy(nodes[i].x, temp);

			EdPointOps.mul(temp, nodes[i].y, base[i]);
			EdPointOps.reduce(temp);
			EdPointOps.copy(nodes[i].y, temp);

			EdPointOps.mul(temp, nodes[i].t, base[i]);
			EdPointOps.reduce(temp);
			EdPointOps.copy(nodes[i].t, temp);
		}

		if (EdPointOps.zeroMask(base[0]) != 0)
			throw new CryptoException("Should not happen.");

		return nodes;
	}

	public static void initParams() {
		if (mathParams == null) {
			int size = 14;
			int offset = 30;
			int length = constants.length;

			// Size 14 words, offset 30 and the seven values of constants.
			mathParams = new ModulusParams(size, offset, length, constants);
		}
	}
}
