package app.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * One named command line option. The name may be stored with or without a leading '-', and the
 * supplied values list is kept as given.
 */
class CliOption
{
    private String name;
    private String description;
    private boolean takesValue;
    private List values;

    /**
     * <code>
     * public CliOption(String name, String description, boolean takesValue, List values)
     * </code><BR>
     * This constructor object is used to hold command line option.
     *
     * @param name the name of command line option.
     * @param description the description of command line option.
     * @param takesValue the flag if this command line option takes a value or not.
     * @param values a list of string values of this command line option.
     */
    public CliOption(String name,
                          String description,
                          boolean takesValue,
                          List values)
    {
      this.name = name;
      this.description = description;
      this.takesValue = takesValue;
      this.values = values;
    }

    /**
     * <code>
     * public String getName();
     * </code><BR>
     * This method return the name on this command line option.
     *
     * @return the name of command line option.
     */
    public String getName()
    {
      return name;
    }

    /**
     * <code>
     * public String getDescription();
     * </code><BR>
     * This method return the description on this command line option.
     *
     * @return the description of command line option.
     */
    public String getDescription()
    {
      return description;
    }

    /**
     * <code>
     * public boolean takesValue()
     * </code><BR>
     * This method tests if this command line option takes a value or not.
     *
     * @return true if this command line option takes a value, otherwise
     *   false.
     */
    public boolean takesValue()
    {
      return takesValue;
    }

    /**
     * <code>
     * public String getFirstValue()
     * </code><BR>
     * This method is used to return the first value of a multi value
     * command line option. Null is returned if this option is not
     * taking a value or has no values.
     *
     * @return the first value in a list of string values.
     */
    public String getFirstValue()
    {
      // Any option that takes no value yields null here even after values were added, so such
      // options must be read through getValues.
      if (!takesValue())
        return null;
      List list = getValues();
      // A null or empty list yields null rather than an exception.
      if ((null == list) || (list.size() <= 0))
        return null;
      // The list must hold Strings. A list passed to the constructor with other element types
      // fails this cast.
      return (String)list.get(0);
    }

    /**
     * <code>
     * public List getValues()
     * </code><BR>
     * This method returns a list of values for this command line option.
     *
     * @return a list of string values.
     */
    public List getValues()
    {
      return values;
    }

    /**
     * <code>
     * public void addValue(String s)
     * </code><BR>
     * This method appends a string value to a list of values for this
     * command line option.
     *
     * @param s the string value to be added to list of values.
     */
    public void addValue(String s)
    {
      // Creating the list on first use allows null to be passed to the constructor. A list passed
      // in is modified in place, so the caller sees added values.
      if (null == values)
        values = new ArrayList();
      values.add(s);
    }

    /**
     * <code>
     * public void clearValues()
     * </code><BR>
     * This method clears if any, all existing old values, that could be
     * already set for this command line option.
     */
    public void clearValues()
    {
      // A null list stays null. A supplied list is emptied in place.
      if (null != values)
        values.clear();
    }

    /**
     * <code>
     * public boolean matches(String s)
     * </code><BR>
     * This method test if the given command line options matches the
     * name of this command line option.
     *
     * @param s the command line option to be tested.
     *
     * @return true if the command line option matches the name of
     *   this command line option, otherwise false.
     */
    public boolean matches(String s)
    {
      // A null argument never matches any option.
      if (null == s)
        return false;
      return AppUtils.equalsIgnoreCase(s, name);
    }

    /**
     * <code>
     * public String getPrefixedName()
     * </code><BR>
     * This method get the command line option name with the prefix
     * characters '-', in order to make the name distinct from other
     * command line values.
     *
     * @return the command line option name with the prefixed characters.
     */
    public String getPrefixedName()
    {
      String n = name;
      // Adds a '-' only when one is missing, so "user" becomes "-user" and "-user" is unchanged.
      if (!AppUtils.startsWith(n, "-"))
        n = "-" + n;
      return n;
    }

    /**
     * <code>
     * public static boolean isPrefixed(String s)
     * </code><BR>
     * This method tests if the given command line option starts with
     * the prefix characters '-'.
     *
     * @param s the command line option name to be tested.
     * 
     * @return true if given command line option starts with '-'.
     */
    public static boolean isPrefixed(String s)
    {
      return AppUtils.startsWith(s, "-");
    }

    /**
     * <code>
     * public static String stripPrefix(String s)
     * </code><BR>
     * This method strip the prefix characer '-' from the give command
     * line option.
     *
     * @param s the command line option name to be stripped.
     * 
     * @return the command line option name with the prefix '-' character
     *   removed.
     */
    public static String stripPrefix(String s)
    {
      // Only one leading '-' is removed, so "--user" becomes "-user".
      if (AppUtils.startsWith(s, "-"))
        s = s.substring("-".length());
      return s;
    }
}
