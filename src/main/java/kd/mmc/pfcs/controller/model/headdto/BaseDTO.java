/*
 * Abstract serializable base for the header and capacity grid cells. It holds the values every
 * cell shares: a front-end id, its display text and an enabled flag. Subclasses pass these up
 * through the three-argument constructor or set them later through the setters.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.io.Serializable;

/**
 * <p>
 * 基础数据传输模型类,所有DTO类的父类
 * </p>
 *
 *
 */
public abstract class BaseDTO implements Serializable {

    private static final long serialVersionUID = -110425266782004507L;

    /**
     * headid--前端标识,唯一值
     */
    private String headId;

    /**
     * headtext
     */
    private String display;

    /**
     * column enable
     */
    private boolean enable;

    public BaseDTO() {
        super();
    }

    /**
     * Stores the three values as given, without checks.
     */
    public BaseDTO(String headId, String display, boolean enable) {
        super();
        this.headId = headId;
        this.display = display;
        this.enable = enable;
    }

    public String getHeadId() {
        return headId;
    }

    public void setHeadId(String headId) {
        this.headId = headId;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String displayText) {
        this.display = displayText;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
