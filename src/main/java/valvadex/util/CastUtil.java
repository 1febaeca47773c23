package valvadex.util;

public class CastUtil {
    /**
     * The string as a long; 0 when it is no number.
     */
    public static long clong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
