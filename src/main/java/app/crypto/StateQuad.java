package app.crypto;

/**
 * All four slots are created up front, so none starts null.
 */
class StateQuad {
	public Slot first = new Slot();
	public Slot second = new Slot();
	public Slot third = new Slot();
	public Slot fourth = new Slot();
}
