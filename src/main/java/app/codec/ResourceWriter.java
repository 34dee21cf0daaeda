/*
 * Output interface for writing named items of several kinds, from single ints and strings to byte
 * blobs and array-valued records and schemas. Only writeHeader takes no name, and the output
 * format is left to implementations.
 */
package app.codec;

public interface ResourceWriter {
  public void writeEntry(String name, int id, String eventType);
  public void writeFlags(String name, int id, boolean[] components);
  public void writeBlob(String name, byte[] value, boolean ver);
  public void writeName(String name, int id, String targetType);
  public void writeType(String name, int id, String signature);
  public void writeHeader(String value);
  public void writeRecord(String name, byte[] value, String flags, String sqlState, String errorMessage, boolean[] components);
  public void writeSchema(String name, String headers, String sqlState, int[] errorMessage, String[] components, String[] ver, String[] variants);
  public void writeValue(String name, String value);
}
