package app.crypto;

/**
 * Receives ranges of bytes.
 */

public interface ByteSink {

   /**
    * Write from an input buffer to the sink.
    * 
    * @param data
    *           the data buffer to write from
    * @param pos
    *           index of the first byte to write
    * @param length
    *           the number of bytes to write
    */

   public void write(byte[] data, int pos, int length);

}
