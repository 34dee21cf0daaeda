/*
 * Builds the option set used by both the parser and the usage text, and renders that usage with
 * CRLF line breaks.
 */
package app.auth;

import java.util.List;

class HelpText {
    public static String getUsage() {
        StringBuilder buf = new StringBuilder();
        buf.append("DESCRIPTION:\r\n").append("  ").append("A utility tool for Sample Server\r\n\r\n");
        buf.append("USAGE:\r\n").append("  ").append("java -jar ").append(AppUtils.getJarName()).append(" [command] <options1> <option2> ...\r\n\r\n");
        OptionSet options = buildOptions();
        HelpFormatter formatter = new HelpFormatter(options, "  ");
        // The first array picks and orders the options shown. Each option is paired with the
        // spaces string at the same index in the second array. SignUp is not listed.
        formatter.appendAll(buf, new String[]{"ResetPassword", "User", "Password", "AppDirectory"}
                , new String[]{"  ", "      ", "      ", "      "});
        formatter.appendAll(buf, new String[]{"Help"}, new String[]{"  "});
        return buf.toString();
    }

    public static OptionSet buildOptions() {
        OptionSet options = new OptionSet();
        addOption(options, "ResetPassword", "Reset the user's password");
        addOption(options, "SignUp", "Create the admin user");
        // Only User, Password and AppDirectory take a value; the other three are flags.
        addOption(options, "User", "The user name", true);
        addOption(options, "Password", "The new plaintext password", true);
        addOption(options, "AppDirectory", "The application data directory", true);
        addOption(options, "Help", "Display the help information");
        return options;
    }

    private static void addOption(OptionSet options, String name, String description) {
        addOption(options, name, description, false);
    }

    private static void addOption(OptionSet options, String name, String description, boolean takesValue) {
        addOption(options, name, description, takesValue, null);
    }

    private static void addOption(OptionSet options, String name, String description, boolean takesValue, List<String> values) {
        // A null or empty name is skipped rather than added.
        if (AppUtils.isEmpty(name)) return;
        options.addOption(new CliOption(name, description, takesValue, values));
    }
}
