/*
 * Stand-in for the host platform's local transactions: a stack of open handles per thread.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    public static TXHandle required() {
        return requiresNew();
    }

    public static TXHandle current() {
        return OPEN.get().peek();
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
