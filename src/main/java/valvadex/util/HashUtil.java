/*
 * Returns the String hash of a text, or 0 for null.
 */
package valvadex.util;

public class HashUtil {
    public static int hash(String text) {
        return text == null ? 0 : text.hashCode();
    }
}
