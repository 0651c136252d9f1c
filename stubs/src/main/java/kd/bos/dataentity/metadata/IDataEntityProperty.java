// Stand-in for the platform's entity property: a field of an entity, known by its name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    DynamicObjectType getParent();

    Class<?> getPropertyType();
}
