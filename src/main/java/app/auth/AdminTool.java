/*
 * Resets a user's password or creates the first admin user in a JSON users file under the
 * application's data folder, driven by command line options. run parses the arguments against the
 * options from HelpText and routes to the reset or sign-up path, and each path reads and checks
 * its values through ArgReader. Every write to the users file happens while a lock file, created
 * next to it by AppUtils, is held; the lock is removed in a finally block. Any exception raised
 * along the way is caught in run and printed as one Error line.
 */
package app.auth;

import ini.crypto.ValueDecryptor;
import ini.util.StringUtils;

/**
 * Command line tool to reset a user's password or to create the first admin user.
 */
public class AdminTool {
    private static ConsolePrinter console = new ConsolePrinter();

    public void run(String[] args, boolean fromContainer) {
        try {
            // Prepare and parse options
            OptionSet options = CommandLineParser.parse(HelpText.buildOptions(), args);
            if (null == args || args.length <= 0 || options.hasOption("Help")) {
                printUsage();
                return;
            }

            // ResetPassword is tested before SignUp, so passing both runs a reset. resetPassword
            // then prints the creation message, because SignUp is present.
            if (options.hasOption("ResetPassword")) {
                resetPassword(options, fromContainer);
                return;
            }

            if (options.hasOption("SignUp")) {
                createUser(options, fromContainer);
                return;
            }
            throw new Exception("Invalid command.");
        } catch (Exception ex) {
            // MessageFormat fills {0} with the exception text, and a null message is printed as
            // the word null, giving Error: null.
            String COMMANDLINE_ERROR_MESSAGE = "Error: {0}";
            String errorMessage = AppUtils.format(COMMANDLINE_ERROR_MESSAGE, ex.getMessage());
            console.print(errorMessage);
        }
    }

    /**
     * Encrypts the specified the datasource connection string for the Application Database in server.config.
     */
    public static String encryptConnectionString(String encryptionKey, String value) throws Exception {
        // StringUtils turns the encrypted bytes into text, and the fixed prefix is put in front of
        // that text.
        final String ENCRYPT_PREFIX = "ENCRYPTEDA:";
        StringUtils.requireNonEmpty(value, "connection string");
        return ENCRYPT_PREFIX + StringUtils.encodeBytes(
                ValueDecryptor.encrypt(StringUtils.toBytes(encryptionKey),
                        StringUtils.toBytes(value)));
    }

    /**
     * Creates the user configuration file holding only the user name.
     */
    private static void writeUsersFile(String configFilePath, String user) throws Exception {
        final String USERS_KEY = "users";
        final String NAME_KEY = "name";

        // The lock file is the users file's name plus .lock, in the same folder. An empty result
        // means the lock already exists or could not be created, and the write is refused.
        String dirtyLockFile = AppUtils.acquireLock(null, configFilePath);
        try {
            if (AppUtils.isEmpty(dirtyLockFile)) throw new Exception("Another system user is doing the same operation , please try again later.");

            // Creates the users file
            StringBuilder buf = new StringBuilder();
            // For user admin the text is {"users":[{"name":"admin"}]}, a record with only the
            // name.
            buf.append("{")
                    .append("\"").append(USERS_KEY).append("\"").append(":[")
                    .append("{")
                        .append("\"").append(NAME_KEY).append("\"").append(":").append("\"").append(user).append("\"")
                    .append("}")
                    .append("]")
                    .append("}");
            AppUtils.createFileIfAbsent(configFilePath);
            AppUtils.writeFile(buf.toString(), configFilePath);
        } finally {
            AppUtils.deleteFile(dirtyLockFile);
        }
    }

    /**
     * Reset the user's password
     */
    private void resetPassword(OptionSet options, boolean fromContainer) throws Exception {
        // Get and validate arguments
        String user = ArgReader.getUser(options);
        String password = ArgReader.getPassword(options);
        String usersFilePath = ArgReader.getUsersFilePath(options, fromContainer);
        // In a container, a missing user config file is created with the user name
        if (!AppUtils.fileExists(usersFilePath) && fromContainer) {
            writeUsersFile(usersFilePath, user);
        } else if (!AppUtils.fileExists(usersFilePath)) {
            throw new Exception(AppUtils.format("Invalid argument '{0}', '{1}' does not exist.", "AppDirectory", usersFilePath));
        }

        // Update the user's password
        UserPasswordUpgrader upgrader = new UserPasswordUpgrader(user, password, usersFilePath);
        upgrader.updatePassword();

        // Print result
        if (options.hasOption("SignUp")) {
            console.print("User successfully created.");
        } else {
            console.print("Password reset successfully.");
        }
    }

    /**
     * Create a new admin user
     */
    private void createUser(OptionSet options, boolean fromContainer) throws Exception {
        // Get and validate arguments
        String user = ArgReader.getUser(options);
        String password = ArgReader.getPassword(options);
        String usersFilePath = ArgReader.getUsersFilePath(options, fromContainer);
        // Sign-up is only allowed once. Any existing users file stops creation here, before
        // anything is hashed or locked.
        if (AppUtils.fileExists(usersFilePath)) {
            throw new Exception("The user configuration file has existed. You can create more users on Admin Console.");
        }

        final String USERS_KEY = "users";
        final String NAME_KEY = "name";
        final String PASSWORD_KEY = "password";
        final String ACTIVE_KEY = "active";
        final String ROLES_KEY = "roles";
        final String PRIVILEGES_KEY = "privileges";

        // Apply transformation on the plain password
        PasswordEncoder passwordEncoder = PasswordEncoder.create("PBKDF2", null);
        String hashedPassword = passwordEncoder.encode(password);

        String dirtyLockFile = AppUtils.acquireLock(null, usersFilePath);
        try {
            if (AppUtils.isEmpty(dirtyLockFile)) throw new Exception("Another system user is doing the same operation , please try again later.");

            // Creates the users file
            StringBuilder buf = new StringBuilder();
            // The record holds the name, the encoded password, active set to true, a single role
            // and four privilege strings. The third privilege string lists PUT, MERGE and PATCH
            // together.
            buf.append("{")
                    .append("\"").append(USERS_KEY).append("\"").append(":[")
                    .append("{")
                        .append("\"").append(NAME_KEY).append("\"").append(": \"").append(user).append("\",")
                        .append("\"").append(PASSWORD_KEY).append("\"").append(": ").append("\"").append(hashedPassword).append("\",")
                        .append("\"").append(ACTIVE_KEY).append("\"").append(": ").append("true,")
                        .append("\"").append(ROLES_KEY).append("\"").append(": [\"cdata_admin\"],")
                        .append("\"").append(PRIVILEGES_KEY).append("\"").append(": [\"GET\", \"POST\", \"PUT,MERGE,PATCH\", \"DELETE\"]")
                    .append("}")
                    .append("]")
                    .append("}");
            AppUtils.createFileIfAbsent(usersFilePath);
            AppUtils.writeFile(buf.toString(), usersFilePath);
        } finally {
            AppUtils.deleteFile(dirtyLockFile);
        }
    }

    private void printUsage() {
        String text = HelpText.getUsage();
        console.print(text);
    }
}
