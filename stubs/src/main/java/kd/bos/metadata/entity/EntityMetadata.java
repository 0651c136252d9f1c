// Stand-in for the platform's entity metadata: the entity's type.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadata {
    private final DynamicObjectType type;

    public EntityMetadata(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }
}
