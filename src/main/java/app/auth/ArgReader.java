/*
 * Reads the user, password and users-file path from parsed options. It throws an Exception with a
 * readable message when a required option is missing or the password is too weak.
 */
package app.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ArgReader {
    public static String getUser(OptionSet options) throws Exception {
        if (null == options || !options.hasOption("User")) {
            throw new Exception(AppUtils.format("Missing argument for option: {0}", "User"));
        }
        return options.findOption("User").getFirstValue();
    }

    public static String getPassword(OptionSet options) throws Exception {
        if (null == options || !options.hasOption("Password")) {
            throw new Exception(AppUtils.format("Missing argument for option: {0}", "Password"));
        }

        // Password strength verification
        String passwdRegex = "^(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9]).*$";
        String password = options.findOption("Password").getFirstValue();
        String lengthWarning = "Password is too short (minimum is 6 characters). At least 1 lowercase letter, 1 uppercase, and 1 number is required.";
        if (password.length() < 6) throw new Exception(lengthWarning);

        Pattern pat = Pattern.compile(passwdRegex);
        Matcher matcher = pat.matcher(password);
        if (!matcher.find()) throw new Exception(lengthWarning);

        return password;
    }

    public static String getUsersFilePath(OptionSet options, boolean fromContainer) throws Exception {
        if (null == options || !options.hasOption("AppDirectory")) {
            throw new Exception(AppUtils.format("Missing argument for option: {0}", "AppDirectory"));
        } else {
            String fileName = "users.json";
            if (fromContainer) {
                // Container runs use a separate file for each operation. Either way the path is
                // the AppDirectory value, then data, then the file name, as in
                // /srv/app/data/users.json.
                fileName = options.hasOption("SignUp") ? "user.signup.json" : "user.resetpwd.json";
            }

            String appFolder = options.findOption("AppDirectory").getFirstValue();
            appFolder = AppUtils.resolvePath(appFolder, "data");
            return AppUtils.resolvePath(appFolder, fileName);
        }
    }
}
