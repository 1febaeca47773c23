/*
 * Turns an Iterator into an Enumeration by handing each call straight to the wrapped iterator, so
 * enumerating also advances that iterator.
 */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration implements Enumeration {
    private final Iterator itr;

    public IteratorEnumeration(Iterator itr) {
        this.itr = itr;
    }

    public boolean hasMoreElements() {
        return itr.hasNext();
    }

    public Object nextElement() {
        return itr.next();
    }
}
