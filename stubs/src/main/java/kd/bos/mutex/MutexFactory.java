// Stand-in for the platform's lock factory: the data locks, kept for one run in the stand-in store.
package kd.bos.mutex;

import java.util.Set;

import standin.Store;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        Set<String> held = Store.get().locks();
        return new DataMutex() {
            @Override
            public boolean require(String dataObjId, String entityKey, String operationKey) {
                return held.add(entityKey + "/" + dataObjId + "/" + operationKey);
            }

            @Override
            public boolean release(String dataObjId, String entityKey, String operationKey) {
                return held.remove(entityKey + "/" + dataObjId + "/" + operationKey);
            }
        };
    }
}
