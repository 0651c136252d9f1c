// Stand-in for the platform's entity property: a field of an entity, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();
}
