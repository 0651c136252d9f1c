// Stand-in for the platform's id service: ids from the store's counter.
package kd.bos.id;

import standin.Store;

public class IDService {

    public static IDService get() {
        return new IDService();
    }

    public long genLongId() {
        return Store.get().nextId();
    }
}
