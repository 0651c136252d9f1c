// Stand-in for the platform's entity metadata cache: an entity's type from the stand-in metadata.
package kd.bos.entity;

import standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Store.type(entityName);
    }
}
