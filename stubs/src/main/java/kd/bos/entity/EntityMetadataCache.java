// Stand-in for the platform's entity metadata cache: an entity's type from the stand-in metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        DynamicObjectType type = Store.type(entityName);
        MainEntityType main = new MainEntityType(type.getName(), type.isOpen());
        type.properties().values().forEach(main::add);
        return main;
    }
}
