// Stand-in for the platform's form data model base: entry rows made in one batch.
package kd.bos.entity.datamodel;

import kd.bos.mvc.base.BaseModel;

public abstract class AbstractFormDataModel extends BaseModel {

    /** Appends one entry row per row of the setter, its values set by field name; no event fires. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
