// Stand-in for the platform's text field definition, named by the plugin that adds it.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        super(null, "text", null);
    }
}
