package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a dotted object name such as db.schema."My Stage" (a stage, table or procedure name). A
 * leading '@' is skipped; reading stops at white space, '(', '/' or ';'. Quoted parts keep their
 * case (a doubled quote stands for one); unquoted parts are upper-cased as Snowflake resolves them.
 */
public class StageNameParser {
    private final String text;

    public StageNameParser(String text) {
        this.text = text;
    }

    /** The name's parts in order. */
    public List<String> getParts() {
        List<String> parts = new ArrayList<String>();
        if (text == null) {
            return parts;
        }
        String s = text.trim();
        int i = s.startsWith("@") ? 1 : 0;
        StringBuilder part = new StringBuilder();
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '"') {
                int j = i + 1;
                while (j < s.length()) {
                    if (s.charAt(j) == '"') {
                        if (j + 1 < s.length() && s.charAt(j + 1) == '"') {
                            part.append('"');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    part.append(s.charAt(j));
                    j++;
                }
                i = j + 1;
            } else if (ch == '.') {
                parts.add(part.toString());
                part.setLength(0);
                i++;
            } else if (Character.isWhitespace(ch) || ch == '(' || ch == '/' || ch == ';') {
                break;
            } else {
                part.append(Character.toUpperCase(ch));
                i++;
            }
        }
        parts.add(part.toString());
        return parts;
    }
}
