package app.auth;

import java.util.List;

/**
 * Parses command line arguments against an OptionSet.
 */
class CommandLineParser {
    public static OptionSet parse(OptionSet options, String[] args) throws Exception{
        return parse(options, args, false);
    }

    /**
     * Returns a new set holding only the options found in args. Their values are stored on the
     * CliOption objects shared with options.
     */
    public static OptionSet parse(OptionSet options, String[] args, boolean ignoreUnknown) throws Exception {
        OptionSet optionSet = new OptionSet();
        CliOption option;
        List<CliOption> list = options.getOptions();

        // Clear all states
        for (int i = 0; i < list.size(); i++) {
            option = list.get(i);
            // Clearing stops values from an earlier parse with the same options from piling up.
            option.clearValues();
        }

        String value, nextValue;
        int i;
        if (args == null) args = new String[0];
        for (i = 0; i < args.length; i++) {
            value = args[i];
            // Arguments without the option prefix are skipped unless already consumed as a value.
            if (null == value || !CliOption.isPrefixed(value)) continue;

            option = options.findOption(value);
            if (null == option) {
                if (!ignoreUnknown)
                    throw new Exception(AppUtils.format("Unrecognized option: {0}", value));
                // Ignores below logic when ignoreUnknown is true
                continue;
            }

            if (option.takesValue()) {
                // A prefixed next argument is accepted as the value only when it is not a known
                // option name.
                nextValue = i < args.length - 1 ? args[i + 1] : null;
                // The next field is exists and (is not a prefixed string or is a prefixed string but it is not recognized option)
                if (!(null != nextValue && (!CliOption.isPrefixed(nextValue) || !options.hasOption(nextValue)))) {
                    throw new Exception(AppUtils.format("Missing argument for option: {0}", value));
                }
                // Sets the argument value, Removes double quotation marks
                option.addValue(AppUtils.unquote(nextValue));
                // Skips the argument just consumed as the value.
                i++;
            }
            optionSet.addOption(option);
        }
        return optionSet;
    }
}
