// Stand-in for the platform's form metadata: the grids of the form's entries, a column per field.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import standin.Metadata;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    /**
     * Only the entries become grids, each with a plain column per field; header fields get no
     * controls, unlike the platform's form metadata.
     */
    public FormMetadata(Metadata meta) {
        for (DynamicProperty entry : meta.type.properties().values()) {
            if (!"entry".equals(entry.kind())) {
                continue;
            }
            EntryAp entryAp = new EntryAp();
            entryAp.setId(entry.getName());
            entryAp.setKey(entry.getName());
            for (DynamicProperty field : entry.itemType().properties().values()) {
                if (!"id".equals(field.getName()) && !"entry".equals(field.kind())) {
                    EntryFieldAp fieldAp = new EntryFieldAp();
                    fieldAp.setId(field.getName());
                    fieldAp.setKey(field.getName());
                    fieldAp.setName(new LocaleString(field.getName()));
                    entryAp.getItems().add(fieldAp);
                }
            }
            items.add(entryAp);
        }
    }

    /** The form's fields are those of its entity already. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
