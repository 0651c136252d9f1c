// Stand-in for the platform's multi-line text field definition, named by the plugin that adds it.
package kd.bos.entity.property;

public class TextAreaProp extends FieldProp {

    public TextAreaProp() {
        super(null, "text", null);
    }
}
