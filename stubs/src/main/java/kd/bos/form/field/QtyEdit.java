// Stand-in for the platform's quantity field control.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}
