// Stand-in for the platform's metadata store: a form's or entity's runtime metadata from the stand-in
// metadata, whose id is its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import standin.Metadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Metadata meta = Metadata.of(id);
        return category == MetaCategory.Entity ? new EntityMetadata(meta.type) : new FormMetadata(meta);
    }
}
