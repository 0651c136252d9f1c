// Stand-in for the platform's main entity type: the type of a whole record (not of an entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, boolean open) {
        super(name, open);
    }
}
