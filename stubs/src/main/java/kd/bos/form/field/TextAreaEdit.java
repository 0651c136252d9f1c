// Stand-in for the platform's multi-line field control.
package kd.bos.form.field;

public class TextAreaEdit extends FieldEdit {
}
