/*
 * Helpers of the scheduling run. The unscheduled orders to schedule come one row per entry row,
 * in the order of the workbench's demand priority model (its sort fields, in turn), or without a
 * model by priority (highest first) and then demand date.
 */
package kd.mmc.pfcs.service.scheduling.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SchedulingUtils {

    private static final String ORDER_FIELDS = "id,billno,entryentity.id,entryentity.seq,productorg_id,demandorg_id,auxiliary_id,"
            + "configure_id,tracknumber_id,sourcebillno,sourcebillid,sourceseq,sourcebillentryid,materiel_id,baseunit_id,demanddate,"
            + "schedustatus,datasource,sourcebilltype_id,orderqty,sourceunit_id,orderbaseqty,priority,entryentity.appointschedudate,"
            + "entryentity.appointline_id,entryentity.calcline_id,entryentity.unscheduledqty";

    /**
     * 按需求优先级模型排序的待排产订单分录
     */
    public static DataSet sortUnScheduledOrders(Object[] orderIds, long priorityModelId) {
        List<String> sorts = new ArrayList<>();
        for (DynamicObject sort : QueryServiceHelper.query("mrp_priority_type", "entryentity.sortfield,entryentity.sorttype",
                new QFilter[]{new QFilter("id", "=", priorityModelId)}, "entryentity.seq")) {
            if (sort.getString("entryentity.sortfield") != null) {
                sorts.add(sort.getString("entryentity.sortfield") + " " + ("B".equals(sort.getString("entryentity.sorttype")) ? "desc" : "asc"));
            }
        }
        String orderBy = sorts.isEmpty() ? "priority desc, demanddate" : String.join(",", sorts);
        return QueryServiceHelper.queryDataSet("SchedulingUtils.sortUnScheduledOrders", "pfcs_unscheduledorders", ORDER_FIELDS,
                new QFilter[]{new QFilter("id", "in", orderIds)}, orderBy);
    }
}
