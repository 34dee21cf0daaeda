package app.codec;

/**
 * Receives the events of a CodecWrapper; the wrapper holds the listener it is given.
 */
public interface CodecListener {
}
