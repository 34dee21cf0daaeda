package app.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * Options keep insertion order and duplicates are allowed. Lookups return the first match.
 */
class OptionSet
{
    private List options;

    /**
     * <code>
     * public OptionSet()
     * </code><BR>
     * This constructor methods is used to create an object that can
     * hold the command line options.
     */
    public OptionSet()
    {
      super();
      options = new ArrayList();
    }

    /**
     * <code>
     * public OptionSet addOption(CliOption option);
     * </code><BR>
     * This method is used to add another option to the set of option
     * passed from the command line.
     *
     * @param option the option to be appended to existing list of options.
     * 
     * @return this object.
     */
    public OptionSet addOption(CliOption option)
    {
      options.add(option);
      return this;
    }

    /**
     * <code>
     * public List getOptions();
     * </code><BR>
     * This method returns the list of options used to hold the command
     * line arguments.
     *
     * @return the list of options passed from the command line.
     */
    public List getOptions()
    {
      // This returns the live list, so changes made through it alter the set itself.
      return options;
    }

    /**
     * <code>
     * public CliOption findOption(String s);
     * </code><BR>
     * This method is used to find and return the command line option
     * that matches the given command line option.
     *
     * @param s the command line option to be searched.
     * 
     * @return the matched command line option from the list of command
     *   line options.
     */
    public CliOption findOption(String s)
    {
      // A null name finds nothing, so hasOption returns false for it.
      if (null == s)
        return null;
      // One leading '-' is removed first, so "-user" and "user" find the same option.
      s = CliOption.stripPrefix(s);
      for (int i = 0; i < options.size(); i++)
      {
        CliOption o = (CliOption) options.get(i);
        if (o.matches(s))
          return o;
      }
      return null;
    }

    /**
     * <code>
     * public boolean hasOption(String s);
     * </code><BR>
     * This method tests if the given command line option exists in the
     * list of command line option tokens.
     *
     * @param s the command line option to be searched.
     *
     * @return true if the requested command line option exists in the
     *   list of command line arguments, otherwise return false.
     */
    public boolean hasOption(String s)
    {
      return (null != findOption(s));
    }
}
