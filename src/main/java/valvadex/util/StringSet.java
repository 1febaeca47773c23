/*
 * A HashSet of strings, where hasKey is another name for contains.
 */
package valvadex.util;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
    public boolean hasKey(String key) {
        return contains(key);
    }
}
