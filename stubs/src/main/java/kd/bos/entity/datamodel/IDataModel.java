// Stand-in for the platform's form data model, as plugins see it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void putContextVariable(String key, Object value);

    EntryQueryParam getEntryQueryParam(String entryKey);

    void filterEntry(String entryKey, EntryQueryParam param);

    /** The value of a field of a sub-entry row, under the given row of its parent entry. */
    void setValue(String key, Object value, int row, int parentRow);

    int insertEntryRow(String entryKey, int row);

    void setEntryCurrentRowIndex(String entryKey, int row);

    MainEntityType getDataEntityType();

    /** count rows of an entry from start. */
    DynamicObject[] getEntryEntity(String entryKey, int start, int count);
}
