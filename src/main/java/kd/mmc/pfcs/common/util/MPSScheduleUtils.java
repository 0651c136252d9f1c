/*
 * Waits for a master-production-plan calculation: its log (pfcs_caculate_log) is read until it no
 * longer runs.
 */
package kd.mmc.pfcs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 *  主生产计划运算状态
 * </p>
 */
public class MPSScheduleUtils {

    /**
     * Entity name of the calculation log that queryStatus reads by id.
     */
    private static final String CACULATE_LOG = "pfcs_caculate_log";
    /**
     * 运算中
     */
    private static final String STATUS_RUNNING = "C";
    /**
     * Delay between two reads of the log while it still reports "C".
     */
    private static final long POLLING_MILLIS = 1000L;

    /**
     * 等待运算结束，返回运算日志的状态（A 完成，B 失败）；没有日志时为空
     */
    public static String pollingStatus(Long logId) {
        String status = queryStatus(logId);
        // The loop ends only when the status is not "C" or the thread is interrupted. Any other
        // value ends the wait and is returned, including "" when no log row exists.
        while (STATUS_RUNNING.equals(status)) {
            try {
                Thread.sleep(POLLING_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, then returns the
                // last status read, which is still "C".
                Thread.currentThread().interrupt();
                return status;
            }
            status = queryStatus(logId);
        }
        return status;
    }

    private static String queryStatus(Long logId) {
        DynamicObject log = QueryServiceHelper.queryOne(CACULATE_LOG, "calculatestatus", new QFilter[]{new QFilter("id", "=", logId)});
        // A missing log row gives "" rather than null, so the equals check in pollingStatus stops
        // the loop and callers get an empty string.
        return log == null ? "" : log.getString("calculatestatus");
    }
}
