// Stand-in for the platform's object-relational mapper: new data objects of an entity.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }
}
