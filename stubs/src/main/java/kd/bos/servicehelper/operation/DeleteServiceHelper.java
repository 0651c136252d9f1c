// Stand-in for the platform's delete service: removes the stored records that match.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = Store.get().delete(entityName, filters);
        if (!ids.isEmpty()) {
            Host.print("[deleted] " + entityName + " " + ids);
        }
        return ids.size();
    }

    /** Removes the stored records of the ids; ids never stored are passed over. */
    public static int delete(MainEntityType type, Object[] pks) {
        return delete(type.getName(), new QFilter[]{new QFilter("id", "in", pks)});
    }
}
