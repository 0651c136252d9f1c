/*
 * Copies a record into a new record of another entity: each field of the new entity takes the value
 * of the same-named field of the old one, entries row by row in the same order. With clearPk the
 * copy and its entry rows get no ids of the old record. The fields copied are all stored ones, so
 * onlyDbProperty leaves none out.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class CloneToNewDTUtils {
    private final boolean clearPk;

    public CloneToNewDTUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    /**
     * 按同名字段复制为目标实体的新数据
     */
    public Object clone(MainEntityType srcType, MainEntityType destType, DynamicObject src) {
        DynamicObject dest = new DynamicObject(destType);
        copy(src, dest);
        return dest;
    }

    private void copy(DynamicObject src, DynamicObject dest) {
        DynamicObjectType srcType = src.getDataEntityType();
        for (DynamicProperty p : dest.getDataEntityType().properties().values()) {
            String name = p.getName();
            if (srcType.property(name) == null || clearPk && "id".equals(name)) {
                continue;
            }
            if ("entry".equals(p.kind())) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else if ("refs".equals(p.kind())) {
                DynamicObjectCollection refs = dest.getDynamicObjectCollection(name);
                for (DynamicObject ref : src.getDynamicObjectCollection(name)) {
                    refs.addNew().set("fbasedataid", ref.get("fbasedataid"));
                }
            } else {
                dest.set(name, src.get(name));
            }
        }
    }
}
