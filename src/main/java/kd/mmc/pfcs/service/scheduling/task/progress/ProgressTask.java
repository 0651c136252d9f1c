/*
 * The progress task of a calculation: it follows the calculation log ("logid") until the run is
 * over and hands back the log's status (C done, D failed) both as "status" and as "success"
 * ("true" when done); without the log it fails.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProgressTask implements Function<Map<String, Object>, Map<String, Object>> {

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        long logId = ((Number) params.get("logid")).longValue();
        DynamicObject log = QueryServiceHelper.queryOne("pfcs_calculate_log", "calculatestatus", new QFilter[]{new QFilter("id", "=", logId)});
        if (log == null) {
            result.put("failed", ResManager.loadKDString("运算日志不存在，请重新运算。", "ProgressTask_0", "mmc-pfcs-business"));
            return result;
        }
        String status = log.getString("calculatestatus");
        result.put("logid", logId);
        result.put("status", status);
        result.put("success", String.valueOf("C".equals(status)));
        return result;
    }
}
