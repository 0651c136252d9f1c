/*
 * Cell model for one shift of a date, extending DateDTO with a calendar id, a shift index, the
 * shift name and its effective time range. It is built either from an existing DateDTO, whose
 * shared values it copies, or from the full flat argument list. It can rebuild its own display
 * text from the name and range.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.io.Serializable;

/**
 * <p>
 * 从属于车间-日期的单元格的模型
 * </p>
 *
 *
 */
public class ShiftDTO extends DateDTO implements Serializable{

    /**
     * 继承自特定车间的某一天且特定班次的单元格
     */
    private static final long serialVersionUID = -952676707422678507L;


    /**
     * sindex
     */
    private int sindex;

    /**
     * calendarid
     */
    private String cid;

    /**
     * sname--班次名称
     */
    private String sname;

    /**
     * 班次的生效时间段
     */
    private String range;

    public ShiftDTO() {
        super();
    }

    /**
     * Takes the id, display, enabled flag, count and sid from the given DateDTO; the DateDTO
     * itself is not kept.
     */
    public ShiftDTO(DateDTO dateDTO, String cid, int sindex, String sname, String range) {
        super(dateDTO.getHeadId(), dateDTO.getDisplay(), dateDTO.getEnable(), dateDTO.getCount(),
                dateDTO.getSid());
        this.cid = cid;
        this.sindex = sindex;
        this.sname = sname;
        this.range = range;
    }

    public ShiftDTO(String headId, String display, boolean enable, int count, String sid,
                    String cid, int sindex, String sname, String range) {
        super(headId, display, enable, count, sid);
        this.cid = cid;
        this.sindex = sindex;
        this.sname = sname;
        this.range = range;
    }

    public int getSindex() {
        return sindex;
    }

    public void setSindex(int sindex) {
        this.sindex = sindex;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * 组装成displayText字符串给前端显示:
     * <p>"sname\r\nrange"</p>
     *
     */
    public void setDisplay() {
        // Both sname and range must be non-null, because String.concat throws on a null receiver
        // or argument. For example, sname Day and range 08:00-16:00 give Day, then a carriage
        // return and line feed, then 08:00-16:00.
        String displayText = this.getSname().concat("\r\n").concat(this.getRange());
        super.setDisplay(displayText);
    }
}
