/*
 * The opening parameters of a manual scheduling calendar: opened for a line (openType "line", the
 * node a work centre id) or for a day ("date", the node a yy/M/d day), the compute parameter and its
 * granularity.
 */
package kd.mmc.pfcs.common.model;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;

public class ManualScheduleShowParamModel {
    private final String openType;
    private final String openNodeId;
    private final String paramIdStr;
    private final String granularity;

    public ManualScheduleShowParamModel(FormShowParameter showParameter) {
        openType = (String) showParameter.getCustomParam("openType");
        openNodeId = (String) showParameter.getCustomParam("openNodeId");
        paramIdStr = (String) showParameter.getCustomParam("paramIdStr");
        granularity = (String) showParameter.getCustomParam("granularity");
    }

    public String getOpenNodeId() {
        return openNodeId;
    }

    public boolean isLineOpenType() {
        return StringUtils.equals("line", openType);
    }

    /**
     * 按日排产：颗粒度既不是班次也不是批次
     */
    public boolean isDayModel() {
        return !StringUtils.equals(ScheduleGranularityEnum.CLASS.getValue(), granularity)
                && !StringUtils.equals(ScheduleGranularityEnum.BAT.getValue(), granularity);
    }

    public long getParamId() {
        return StringUtils.isBlank(paramIdStr) ? 0L : Long.parseLong(paramIdStr);
    }
}
