/*
 * Substitutes parameters into "{}" placeholders from left to right. Spare parameters are ignored,
 * spare placeholders are kept, and null is written as "null".
 */
package eu.alvavan.common.util;

import java.util.Objects;

public class PlaceholderFormatter {
    // replaces each "{}" in turn with the next parameter
    public static String format(String s, final Object... params) {
        StringBuilder result = new StringBuilder(s);
        int searchOffset = 0;
        for (int i = 0; i < params.length; i++) {
            int position = result.indexOf("{}", searchOffset);
            if (position == -1) {
                break;
            }
            result.delete(position, position + 2);
            String str = Objects.toString(params[i]);
            result.insert(position, str);
            // The search resumes after the inserted text, so a "{}" inside a parameter is never
            // replaced; format("{} {}", "{}", 5) gives "{} 5".
            searchOffset = position + str.length();
        }
        return result.toString();
    }
}
