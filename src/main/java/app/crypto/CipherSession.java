package app.crypto;

/**
 * Holds a cipher engine together with its mode and counter.
 *
 */
class CipherSession {
	private int mode;

	/**
	 * Set only by reset() and never cleared here; isFinished reports it.
	 */
	private boolean m_reset = false;

	/**
	 * Counter handed out by nextCounter().
	 */
	private long m_nonce = 0;

	public CipherEngine cipher;

	/**
	 * Read only when an engine is created, so setAutoPad must come before initWithMode or
	 * initWithEngine to take effect.
	 */
	private boolean m_autoPad = true;

	/**
	 * @param autoPad Flag passed on when the engine is created.
	 */
	public void setAutoPad(boolean autoPad) {
		m_autoPad = autoPad;
	}

	/**
	 * Creates the engine for the given mode.
	 *
	 * @param mode The mode of the engine.
	 *
	 * @throws CryptoException
	 */
	public void initWithMode(int mode)
		throws CryptoException {
		// The mode is passed to the engine but not stored; getMode returns only what setMode set.
		cipher =
			CipherEngine.create(
					mode,
					m_autoPad);
	}

	public void initWithEngine(CipherEngine engine)
		throws CryptoException {

		cipher = engine.withAutoPad(m_autoPad);
	}

	/**
	 * Get the stored mode.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Set the stored mode.
	 */
	public void setMode(int v) {
		mode = v;
	}

	public void reset() {
		m_reset = true;
		m_nonce = 0L;
	}

	public boolean isFinished() {
		return m_reset;
	}

	/**
	 * Returns the counter, then increments it.
	 * @return The counter before the increment.
	 */
	public long nextCounter() {
		// Post-increment: the first call returns 0.
		return m_nonce++;
	}

	public void updateData(byte[] array)
		throws CryptoException {
		cipher.process(array);
	}

	public void updateDataOut(
			byte[] inBytes,
			byte[] outBytes)
			throws CryptoException {
		cipher.process(inBytes, outBytes);
	}

	public void updateAad(byte[] v) {
		cipher.updateAad(v);
	}

	public byte[] getOutput() {
		return cipher.finish();
	}
}
