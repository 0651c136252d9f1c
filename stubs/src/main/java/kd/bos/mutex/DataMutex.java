// Stand-in for the platform's data lock: one holder per record, entity and operation.
package kd.bos.mutex;

public interface DataMutex {

    /** Takes the lock; false when it is held already. */
    boolean require(String dataObjId, String entityKey, String operationKey);

    /** Frees the lock; freeing a free lock does nothing. */
    boolean release(String dataObjId, String entityKey, String operationKey);
}
