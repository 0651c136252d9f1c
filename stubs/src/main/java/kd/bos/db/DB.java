// Stand-in for the platform's database access: global ids from the store's counter.
package kd.bos.db;

import standin.Store;

public class DB {

    public static long genGlobalLongId() {
        return Store.get().nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /** A new id for a record of the table the alias names. */
    public static long genLongId(String alias) {
        return genGlobalLongId();
    }
}
