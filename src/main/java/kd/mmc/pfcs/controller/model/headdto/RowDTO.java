/*
 * One row of the capacity grid, made of a type marker, the row's leading name and its list of
 * cells, which may mix BaseDTO and its subclasses.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.util.List;

/**
 * <p>
 * 从属于车间-日期-班次的单元格集合模型
 * </p>
 *
 *
 */
public class RowDTO {

    /**
     * rowtype=0代表是表头,rowtype=1代表是表内容行,除了第一行第一列单元格使用了basedto,其余单元格都要使用capacitydto;
     * rowtype=0时,rowName:日期-班次(作为表头);rowtype=1时:rowName:工序名称(作为行首)
     */
    private String rowType;

    /**
     * rowName
     */
    private String rowName;

    /**
     * cell array
     */
    private List<BaseDTO> cells;

    /**
     * The cell list is stored by reference, so later changes to the caller's list show up in this
     * row.
     */
    public RowDTO(String rowType, String rowName, List<BaseDTO> cells) {
        this.rowType = rowType;
        this.rowName = rowName;
        this.cells = cells;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public List<BaseDTO> getCells() {
        return cells;
    }

    public void setCells(List<BaseDTO> cells) {
        this.cells = cells;
    }
}
