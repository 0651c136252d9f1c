// Stand-in for the platform's multi-line text field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextAreaProp;
import kd.bos.metadata.entity.Field;

public class TextAreaField extends Field<TextAreaProp> {
}
