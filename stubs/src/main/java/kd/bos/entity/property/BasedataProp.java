// Stand-in for the platform's basedata (reference) field definition.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String kind, String target) {
        super(name, kind, target);
    }

    /** The entity the field refers to. */
    public String getBaseEntityId() {
        return target();
    }
}
