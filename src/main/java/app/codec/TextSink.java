/*
 * Text output interface for lines, notes, codes, titles and footers, with flush and reset.
 */
package app.codec;

public interface TextSink {
  public void flush();
  public void reset();
  public void writeLine(String line);
  public void writeNote(String text);
  public void writeCode(int type, String text);
  public void writeTitle(String text);
  public void writeFooter(String text);
  public void appendText(String text);
}
