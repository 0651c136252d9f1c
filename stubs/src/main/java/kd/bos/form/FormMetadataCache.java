// Stand-in for the platform's form metadata cache: a form's configuration from the stand-in
// metadata, null for a form that has none. A form's entity is the form itself.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import standin.Metadata;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        Metadata meta = Metadata.of(formId);
        return meta == null ? null : new FormConfig(meta.id, new LocaleString(meta.caption));
    }
}
