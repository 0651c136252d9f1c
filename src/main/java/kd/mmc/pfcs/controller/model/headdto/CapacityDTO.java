/*
 * Grid cell for one workshop, date and shift slot. It extends the shift cell with a load rate and
 * an allocated amount, both kept as strings. It is built either from the full argument list or
 * from an existing ShiftDTO plus the two new values.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.io.Serializable;

/**
 * <p>
 * 从属于车间-日期-班次的单元格的模型
 * </p>
 *
 *
 */
public class CapacityDTO extends ShiftDTO implements Serializable{

    /**
     * 继承自特定车间的某一天且特定班次的单元格,可理解为该班次下一道工序对应的单位时间的预约产能单元格
     */
    private static final long serialVersionUID = -2546378670760704507L;

    /**
     * 负荷率,该单元格已被分配的产能值 / 该单元格最大产能值
     */
    private String rate;

    /**
     * 该单元格已被分配的产能值
     */
    private String remain;

    public CapacityDTO() {
        super();
    }

    public CapacityDTO(String headId, String display, boolean enable, int count, String sid,
                       int sindex, String cid, String sname, String range, String rate,
                       String remain) {
        // The parameters list sindex before cid, but the ShiftDTO constructor takes cid first, so
        // this call reorders them.
        super(headId, display, enable, count, sid, cid, sindex, sname, range);
        this.rate = rate;
        this.remain = remain;
    }

    /**
     * Copies the source cell's id, display, enabled flag, count, sid, cid, sindex, sname and range
     * into a new object; the source is neither modified nor kept.
     */
    public CapacityDTO(ShiftDTO shiftDTO, String rate, String remain) {
        super(shiftDTO.getHeadId(), shiftDTO.getDisplay(), shiftDTO.getEnable(), shiftDTO.getCount(),
                shiftDTO.getSid(), shiftDTO.getCid(), shiftDTO.getSindex(), shiftDTO.getSname(),
                shiftDTO.getRange());
        this.rate = rate;
        this.remain = remain;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getRemain() {
        return remain;
    }

    public void setRemain(String remain) {
        this.remain = remain;
    }
}
