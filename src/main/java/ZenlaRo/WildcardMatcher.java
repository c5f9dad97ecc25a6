package ZenlaRo;

public class WildcardMatcher {

    static char caretChar = '^';
    static char rangeOpenChar = '<'; // Character range list.
    static char rangeCloseChar = '>'; // Character range list.

    public static boolean matchesIgnoreCase(String str, String pattern) {
        return matchesWildcard(str.toLowerCase(), pattern.toLowerCase());
    }

    /*
     *  Match method use the following special characters:
     *     '*'  - Matches any string of 0 or more characters.
     *     '?'  - Matches any single character.
     *     '<'  - Start a character class, which ends with ‘>’.
     *            Inside a class, 'x-y' matches any character from x to y.
     */
    public static boolean matchesWildcard(String str, String pattern) {
        int patternIndex = 0, strIndex = 0;

        while (pattern.length() != patternIndex) {
            if (str.length() == strIndex && pattern.charAt(patternIndex) != '*') {
                return false;
            }

            if (pattern.charAt(patternIndex) == '*') {
// skip '*'.
                ++patternIndex;
                if (pattern.length() == patternIndex) // End of pattern ends in a '*' wild card.
                {
                    return true;
                }

                // Try the rest of the pattern at every remaining position.
                while (true) {
                    if (matchesWildcard(str.substring(strIndex), pattern.substring(patternIndex))) {
                        return true;
                    }
                    if (str.length() == strIndex) {
                        return false;
                    }
                    ++strIndex;
                }
            } else if (pattern.charAt(patternIndex) == '?') {
                ++patternIndex;
                ++strIndex;
            } else if (pattern.charAt(patternIndex) == rangeOpenChar) {
// Found start of character class.
// Find end of character class '>'

// skip <.
                ++patternIndex;

                while (true) {
                    if (pattern.length() == patternIndex || pattern.charAt(patternIndex) == rangeCloseChar) {
                        return false;
                    }

                    if (pattern.charAt(patternIndex) != str.charAt(strIndex)) {
                        if (pattern.length() == patternIndex + 1 || pattern.charAt(patternIndex + 1) != '-') {
                            ++patternIndex;
                            continue;
                        }
                        if (pattern.length() <= patternIndex + 2) {
                            return false;
                        }
                        char rangeEnd = pattern.charAt(patternIndex + 2);
                        if ((pattern.charAt(patternIndex) > str.charAt(strIndex) || rangeEnd < str.charAt(strIndex))
                                && (pattern.charAt(patternIndex) < str.charAt(strIndex) || rangeEnd > str.charAt(strIndex))) {
                            // Not inside this range, skip "x-y".
                            patternIndex += 3;
                            continue;
                        }
                    }
// Found matching character
// Skip to end of char range.
                    while (pattern.charAt(patternIndex) != rangeCloseChar) {
                        if (pattern.length() == patternIndex) {
                            --patternIndex;
                            break;
                        }
                        ++patternIndex;
                    }
                    ++patternIndex;
                    ++strIndex;
                    break;
                }
            } else if (pattern.charAt(patternIndex) == str.charAt(strIndex)) {
                ++patternIndex;
                ++strIndex;
            } else {
                return false;
            }
        }
        return str.length() == strIndex;
    }

}
