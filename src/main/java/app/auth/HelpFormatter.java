package app.auth;

import java.util.List;

/**
 * The column width is computed once in the constructor, so options added to the set afterwards do
 * not widen the layout.
 */
class HelpFormatter
{
    private OptionSet optionSet;
    private String prefix;
    private int width;

    /**
     * <code>
     * public HelpFormatter(OptionSet optionSet, String prefix)
     * </code><BR>
     * This constructor object is used to format the argument help display.
     *
     * @param optionSet the set of option fields and properties.
     * @param prefix the prefix string characters when printing fields.
     */
    public HelpFormatter(OptionSet optionSet, String prefix)
    {
      this.optionSet = optionSet;
      this.prefix = prefix;
      computeWidth();
    }

    /**
     * <code>
     * public void appendAll(StringBuilder sb,
     *                       String[] fields,
     *                       String[] tabs);
     * </code><BR>
     * This method appends all the field information to the string builder.
     *
     * @param sb the string builder used to hold the help information.
     * @param fields the list of command line option names.
     * @param tabs the list of tab spaces to running in front of
     *   the field information.
     */
    public void appendAll(StringBuilder sb,
                          String[] fields,
                          String[] tabs)
    {
      if ((null == fields) || (null == tabs))
        return;
      // Fields and tabs are paired by index. Extra entries in the longer array are ignored.
      int count = fields.length < tabs.length ? fields.length : tabs.length;
      for (int i=0; i<count; i++)
        appendRow(sb, optionSet.findOption(fields[i]), tabs[i]);
    }

    /**
     * <code>
     * public void appendRow(StringBuilder sb,
     *                       CliOption option,
     *                       String tabs);
     * </code><BR>
     * This method appends a row of command line field description to
     * the string builder in a formatted way for easy display.
     *
     * @param sb the string builder used to hold the help information.
     * @param option the command line option information to be displayed.
     * @param tabs the tab character spaces used for tab indentiation.
     */
    public void appendRow(StringBuilder sb, CliOption option, String tabs)
    {
      // Each row ends with CRLF regardless of platform.
      sb.append(prefix).
        append(tabs).
        append(option.getPrefixedName()).
        append(AppUtils.padding(width,option.getName(),tabs)).
        append(option.getDescription()).
        append("\r\n");
    }

    /**
     * <code>
     * private void computeWidth();
     * </code><BR>
     * This method is used to compute the alignment space between the
     * command line option names and the description of the command line
     * options.
     */
    private void computeWidth()
    {
      // The name column is at least 20 characters plus 4. Names up to 20 give 24, and a longest
      // name of 25 gives 29.
      int width = 20;
      List items = optionSet.getOptions();
      for (int i=0; i<items.size(); i++)
      {
        CliOption option = (CliOption)items.get(i);
        int w = option.getName().length();
        width = width > w ? width : w;
      }
      this.width = width + 4;
    }
}
