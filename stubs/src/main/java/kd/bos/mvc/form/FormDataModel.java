// Stand-in for the platform's form data model: the data of one open form. A change outside
// beginInit/endInit fires propertyChanged in every plugin of the view.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import standin.Store;

public class FormDataModel extends AbstractFormDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> focusRows = new HashMap<>();
    private int initLevel;

    public FormDataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    private String entryOf(String key) {
        return data.getDataEntityType().entryOf(key);
    }

    /** The entry row that has the focus, where a value without a row index is read and written. */
    public int focusRow(String entryKey) {
        return focusRows.getOrDefault(entryKey, 0);
    }

    public void focus(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, focusRow(entryOf(key)));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, focusRow(entryOf(key)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        DynamicProperty base = target.getDataEntityType().property(key);
        base = base != null ? base : target.getDataEntityType().idOf(key);
        Object old = target.get(base.getName());
        target.set(key, value);
        Object now = target.get(base.getName());
        if (!same(old, now)) {
            target.getDataEntityState().setBizChanged(base.getOrdinal(), true);
            if (initLevel == 0) {
                view.firePropertyChanged(base, entry == null ? 0 : row, old, now);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored and the whole record is returned; the platform uses it to say
     * whether the entries' rows are loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The rows of an entry; those of a sub-entry under the current row of its parent entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int at = focusRow(parent);
        return at < parents.size() ? parents.get(at).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(data.getDataEntityType().entryProperty(entryKey).itemType());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /**
     * No beforeAddRow or afterAddRow reaches the plugins from here, unlike the platform's model,
     * which fires them; the view's newentry operation fires afterAddRow itself.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        renumber(entryKey);
        return indexes;
    }

    /**
     * No beforeDeleteRow or afterDeleteRow fires from here, unlike the platform's model; the
     * view's deleteentry operation fires them around this call.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        renumber(entryKey);
        focusRows.remove(entryKey);
        view.clearEntryState(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey);
        view.clearEntryState(entryKey);
    }

    /** An entry row's seq is its position, counted from 1. */
    private void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().has("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.rows().size());
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < indexes.length; i++) {
            for (int f = 0; f < setter.fields().length; f++) {
                rows.get(indexes[i]).set(setter.fields()[f], setter.rows().get(i)[f]);
            }
        }
        return indexes;
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = entryOf(entryOf(key));
        if (parent != null) {
            focus(parent, parentRow);
        }
        setValue(key, value, row);
    }

    private final Map<String, Object> contextVariables = new HashMap<>();

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** A new row at the index; the rows from there on move down. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        renumber(entryKey);
        return row;
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return focusRow(entryKey);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return new EntryQueryParam();
    }

    /** The stand-in's grids have no filter: every row stays shown. */
    @Override
    public void filterEntry(String entryKey, EntryQueryParam param) {
    }

    /** The stored record's values take the place of the data's; nothing is changed by the user then. */
    @Override
    public void load(Object pk) {
        DynamicObject stored = Store.get().load(data.getDataEntityType().getName(), pk);
        for (DynamicProperty p : data.getDataEntityType().properties().values()) {
            data.set(p.getName(), stored.get(p.getName()));
        }
        data.getDataEntityState().clear();
        focusRows.clear();
    }

    /** The type of the form's data, with the fields a plugin gave it. */
    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(start, Math.min(rows.size(), start + count)).toArray(new DynamicObject[0]);
    }
}
