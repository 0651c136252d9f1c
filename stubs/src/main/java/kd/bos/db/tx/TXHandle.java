// Stand-in for the platform's transaction handle: a rollback puts the store back as it was when the
// transaction began.
package kd.bos.db.tx;

import java.util.Map;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, Map<String, Object>>> snapshot = Store.get().snapshot();

    public void markRollback() {
        Store.get().restore(snapshot);
    }

    @Override
    public void close() {
    }
}
