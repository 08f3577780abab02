/*
 * Stand-in for the host platform's local transaction handle. Statements commit at once; what is
 * bound to the transaction (a global session's registration) takes effect when it closes without
 * markRollback.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final List<Runnable> onCommit = new ArrayList<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void onCommit(Runnable action) {
        onCommit.add(action);
    }

    @Override
    public void close() {
        TX.end(this);
        if (!rollback) {
            onCommit.forEach(Runnable::run);
        }
    }
}
