// Stand-in for the platform's control metadata: a control's id, key and caption; it builds the control
// at run time and gives the client its column.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public abstract T buildRuntimeControl();

    /** The column the client shows for it: its key and header. */
    public Map<String, Object> createColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("key", key);
        column.put("header", name == null ? key : name.toString());
        return column;
    }
}
