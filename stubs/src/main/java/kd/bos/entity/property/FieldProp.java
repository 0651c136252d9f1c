// Stand-in for the platform's plain field definition (text, number, date, boolean...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp(String name, String kind, String target) {
        super(name, kind, target);
    }
}
