// Stand-in for the platform's quantity field definition, named by the plugin that adds it.
package kd.bos.entity.property;

public class QtyProp extends FieldProp {

    public QtyProp() {
        super(null, "decimal", null);
    }
}
