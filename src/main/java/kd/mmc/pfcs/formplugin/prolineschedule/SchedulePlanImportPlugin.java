/*
 * A batch import plugin for schedule plan rows. Just before saving, it stamps each imported row
 * with datasource B and with the current list name as exportid. It also locks the keyfields and
 * importtype options.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * @description 手工排程的计划数据导入插件，其数据来源固定为B
 */
public class SchedulePlanImportPlugin extends BatchImportPlugin {
    public List<String> getDefaultLockUIs() {
        return Arrays.asList("keyfields", "importtype");
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // The same list name goes on every row, and any datasource or exportid values from the
        // file are overwritten.
        String pageid = ctx.getListName();
        for (ImportBillData billdata : billdatas) {
            final JSONObject data = billdata.getData();
            data.put("datasource", "B");
            data.put("exportid", pageid);
        }
    }
}
