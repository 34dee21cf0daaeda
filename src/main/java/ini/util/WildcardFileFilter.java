/*
 * File filter that accepts an entry when its kind matches the configured type and its name matches
 * a glob pattern, ignoring case.
 */
package ini.util;

import java.io.File;
import java.io.FileFilter;

class WildcardFileFilter implements FileFilter {
    public static final int IS_FILE = 1;
    public static final int IS_DIRECTORY = 2;
    private String pattern = "*";		// search pattern syntax
    private int fileType = IS_FILE;

    public WildcardFileFilter(String pattern){
        this(pattern, IS_FILE);
    }

    public WildcardFileFilter(String pattern, int fileType) {
        this.pattern = pattern;
        this.fileType = fileType;
    }

    @Override
    public boolean accept(File pathname) {
        // The type test runs first, so names are only matched for entries of the wanted kind.
        return matchesType(pathname) && GlobMatcher.matchesIgnoreCase(pathname.getName(), pattern);
    }

    private boolean matchesType(File pathname) {
        // Any value other than IS_FILE or IS_DIRECTORY accepts both files and directories.
        switch(fileType){
            case IS_FILE:
                return pathname.isFile();
            case IS_DIRECTORY:
                return pathname.isDirectory();
            default:
                return true;    // all path: file or directory
        }
    }

}
