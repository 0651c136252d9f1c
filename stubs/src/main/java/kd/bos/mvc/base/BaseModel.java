// Stand-in for the platform's base data model: a model that can load a stored record in place of its
// data.
package kd.bos.mvc.base;

import kd.bos.entity.datamodel.IDataModel;

public abstract class BaseModel implements IDataModel {

    /** The stored record of the model's entity with that id becomes the model's data. */
    public abstract void load(Object pk);
}
