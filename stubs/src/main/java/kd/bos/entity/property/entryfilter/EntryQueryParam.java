// Stand-in for the platform's entry filter of a grid: the stand-in's grids have no filter set.
package kd.bos.entity.property.entryfilter;

public class EntryQueryParam {
}
