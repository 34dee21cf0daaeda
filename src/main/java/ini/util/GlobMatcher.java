/*
 * Matches text against a wildcard pattern, where * matches any run of characters, ? matches one
 * character, and <...> matches one character from a set of single characters or ranges. Matching
 * walks text and pattern together and recurses on * to try each possible split. matchesIgnoreCase
 * lower-cases both sides first.
 */
package ini.util;

public class GlobMatcher {
    static char NOT_CHAR = '^';
    static char OPEN_CHAR = '<';
    static char CLOSE_CHAR = '>';

    public static boolean matchesIgnoreCase(String string, String mask) {
        return matchesPattern(string.toLowerCase(), mask.toLowerCase());
    }

    public static boolean matchesPattern(String text, String pattern) {
        int i = 0;
        int j = 0;
        outer:
        while (pattern.length() != j) {
            // When the text runs out, only * can still match (an empty run).
            if (text.length() == i && pattern.charAt(j) != '*') return false;
            if (pattern.charAt(j) == '*') {			// 缺省匹配
                j++;
                // A trailing * matches whatever text remains.
                if (pattern.length() == j) return true;
                do {
                    // Tries the rest of the pattern against each suffix of the text, consuming the
                    // fewest characters first; for example "abc" with "*c" fails on "abc" and
                    // "bc", then matches "c".
                    if (matchesPattern(text.substring(i), pattern.substring(j)))
                        return true;
                    else if (text.length() == i) return false;
                    i++;
                } while (true);
            } else if (pattern.charAt(j) == '?') {	// 跳过一个字符
            } else if (pattern.charAt(j) == OPEN_CHAR) {
                j++;
                // character set: single characters or ranges like a-z (either direction)
                while (pattern.length() != j && pattern.charAt(j) != CLOSE_CHAR) {
                    // An exact character match goes straight to the accept step below.
                    if (pattern.charAt(j) != text.charAt(i)) {
                        // A character with no following '-' is a single member that did not match,
                        // so move on to the next member.
                        if (pattern.length() == j + 1 || pattern.charAt(j + 1) != '-') {
                            j++;
                            continue;
                        }
                        // A '-' with no upper bound after it fails the match.
                        if (pattern.length() <= j + 2) return false;
                        char otherBound = pattern.charAt(j + 2);
                        // The range is rejected only if the character lies outside it in both
                        // orders; for example 'm' with a-z has 'a' > 'm' false and 'z' < 'm'
                        // false, so it matches.
                        if ((pattern.charAt(j) > text.charAt(i) || otherBound < text.charAt(i))
                                && (pattern.charAt(j) < text.charAt(i) || otherBound > text.charAt(i))) {
                            j += 3;
                            continue;
                        }
                    }
                    // matched: skip to the closing character
                    do {
                        // If the set is never closed, stepping back here and the increment below
                        // leave j at the pattern end, which ends the outer loop.
                        if (pattern.length() == j) {j--;break;}
                        if (pattern.charAt(j) == CLOSE_CHAR) break;
                        j++;
                    } while (true);
                    j++; i++;
                    continue outer;
                }
                // Reaching the closing character without a member matching means no match.
                return false;
            } else if (pattern.charAt(j) != text.charAt(i)) return false;
            // A '?' gets here with nothing checked, so it consumes one text character just like a
            // matching literal.
            j++; i++;
        }
        // The whole pattern was used; the match holds only if the text was used up too.
        return (text.length() == i);
    }
}
