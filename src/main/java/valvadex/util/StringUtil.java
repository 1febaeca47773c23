package valvadex.util;

public class StringUtil {
    /**
     * The string cut to at most max characters.
     */
    public static String limiting(String value, int max) {
        return value == null || value.length() <= max ? value : value.substring(0, max);
    }
}
