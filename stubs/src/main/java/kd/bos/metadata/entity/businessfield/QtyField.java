// Stand-in for the platform's quantity field metadata: its entity, the unit field it counts in and
// the range of its values.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.QtyProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.Field;

public class QtyField extends Field<QtyProp> {
    private EntityMetadata entityMetadata;
    private String unitFieldId;
    private String dataScope;

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setUnitFieldId(String unitFieldId) {
        this.unitFieldId = unitFieldId;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }
}
