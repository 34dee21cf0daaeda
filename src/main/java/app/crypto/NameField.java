package app.crypto;

/**
 * A name field; the sink, when there is one, receives the content of each name decoded.
 */
class NameField extends DnEncoder {

	private ByteSink sink;

	public NameField() {
	}

	public NameField(ByteSink sink) {
		this.sink = sink;
	}

	@Override
	protected void decode() {
		if (sink != null)
			sink.write(content, 0, length);
	}
}
