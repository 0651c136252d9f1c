// Stand-in for the platform's save service: writes records to the stand-in store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        update(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            ids.add(Store.get().save(o));
        }
        if (dataEntities.length > 0) {
            Host.print("[saved] " + dataEntities[0].getDataEntityType().getName() + " " + ids);
        }
    }
}
