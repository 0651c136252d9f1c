/*
 * Cell model for one date of a workshop or line, extending BaseDTO with the number of shift columns
 * under the date and the id of the workshop or line it belongs to. ShiftDTO builds on it.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.io.Serializable;

/**
 * <p>
 * 从属于车间的日期单元格的模型
 * </p>
 *
 *
 */
public class DateDTO extends BaseDTO implements Serializable {

    private static final long serialVersionUID = -6324127804538419507L;

    /**
     * count--日期下的班次列数
     */
    private int count;

    /**
     * sid--所属车间/线体标识
     */
    private String sid;

    public DateDTO() {
        super();
    }

    public DateDTO(String headId, String display, boolean enable, int count, String sid) {
        super(headId, display, enable);
        this.count = count;
        this.sid = sid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
