// Stand-in for the platform's field metadata: a field's id and key; its kind is its class.
package kd.bos.metadata.entity;

public abstract class Field<T> {
    private String id;
    private String key;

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
}
