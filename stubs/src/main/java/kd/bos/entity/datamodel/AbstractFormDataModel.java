// Stand-in for the platform's form data model base: the model that fills entry rows in bulk.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends one entry row per row of the setter, with the setter's values. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
