// Stand-in for the platform's id generator: ids from the store's counter.
package kd.bos.id;

import standin.Store;

public class ID {

    public static long genLongId() {
        return Store.get().nextId();
    }
}
