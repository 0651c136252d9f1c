// Stand-in for the platform's entity type: an entity or one of its entries, with its fields by name.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, boolean open) {
        super(name, open);
    }

    public Map<String, DynamicProperty> getFields() {
        return properties();
    }
}
