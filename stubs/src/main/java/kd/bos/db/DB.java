// Stand-in for the platform's database access: global ids from the store's counter, and the few
// statements the code gives, run on the store's rows.
package kd.bos.db;

import java.util.List;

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

    /** Runs a statement on the store's rows: the table is an entity's or entry's metadata "table". */
    public static int execute(DBRoute route, SqlBuilder sql) {
        return Store.get().execute(sql.getSql(), sql.getParams());
    }

    /** Runs a statement once per parameter row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.get().execute(sql, params.get(i));
        }
        return counts;
    }
}
