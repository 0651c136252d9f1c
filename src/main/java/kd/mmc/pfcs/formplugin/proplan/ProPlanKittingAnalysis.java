/*
 * Lets the user pick a production organization and a kitting analysis scheme in a dialog, then
 * hands the choice back to the opening page. afterBindData pre-fills the two fields from the
 * opener's custom parameters. The OK button returns both primary keys, while the default button
 * removes the organization's pfcs_proplankitset rows and returns the organization's most recently
 * audited default scheme. A successful save then removes the organization's other rows.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ProPlanKittingAnalysis extends AbstractFormPlugin {

    private static final String ORG = "org";
    private static final String KITTINGANALYSISCON = "kittinganalysiscon";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons share the click handler, which tells them apart by control key.
        Button btnok = this.getControl("btnok");
        btnok.addClickListener(this);
        Button btndefault = this.getControl("btndefault");
        btndefault.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object org = customParams.get(ORG);
        if (org != null) {
            getModel().setValue(ORG, org);
        }
        Object kittingAnalysisCon = customParams.get(KITTINGANALYSISCON);
        // The parameter is read as a CharSequence, so only a non-empty string is written;
        // otherwise the field keeps its bound value.
        if (kittingAnalysisCon != null && StringUtils.isNotEmpty((CharSequence) kittingAnalysisCon)) {
            getModel().setValue(KITTINGANALYSISCON, kittingAnalysisCon);
        }
        // Both fields are refreshed even when no parameter was applied, so the view always shows
        // the model's current values.
        this.getView().updateView(ORG);
        this.getView().updateView(KITTINGANALYSISCON);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("btnok", key)) {
            //返回相应值给父页面
            Map<String, Object> map = new HashMap(2);
            Object org = getModel().getValue(ORG);
            Object kittinganalysiscon = getModel().getValue(KITTINGANALYSISCON);
            // If either field is empty, the handler returns without closing, so the dialog stays
            // open and the parent gets nothing.
            if (org == null || kittinganalysiscon == null) {
                return;
            }
            // Only primary keys are passed back, not the loaded objects.
            map.put(ORG, ((DynamicObject) org).getPkValue());
            map.put(KITTINGANALYSISCON, ((DynamicObject) kittinganalysiscon).getPkValue());
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (StringUtils.equals("btndefault", key)) {
            Map<String, Object> map = new HashMap(2);
            // 删除该组织下所有的记录
            Long org_id = (Long) getModel().getValue("org_id");
            // Clearing this organization's pfcs_proplankitset rows drops any stored choice before
            // the default is looked up.
            DeleteServiceHelper.delete("pfcs_proplankitset", new QFilter[]{new QFilter("org_id", "=", org_id)});
            // 查询是否有默认齐套分析方案
            QFilter kitFilter = new QFilter("org_id", "=", org_id);
            kitFilter.and("isdefault", "=", "1");
            kitFilter.and("status", "=", "C");
            kitFilter.and("enable", "=", "1");
            // Sorting by audittime descending makes row 0 the most recently audited scheme that is
            // default, audited ("C"), and enabled.
            DynamicObjectCollection kitDym = QueryServiceHelper.query("mpdm_kittinganalysiscon", "id", new QFilter[]{kitFilter}, "audittime desc");
            // 然后返回给父页面
            if (kitDym != null && kitDym.size() > 0) {
                map.put("org", org_id);
                map.put("kittinganalysiscon", kitDym.get(0).get("id"));
                this.getView().returnDataToParent(map);
            }
            // The dialog closes whether or not a default scheme was found; with none, no data is
            // returned to the parent.
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            Long org_id = (Long) getModel().getValue("org_id");
            QFilter delFilter = new QFilter("org_id", "=", org_id);
            delFilter.and("id", "!=", getModel().getDataEntity().getPkValue());
            DeleteServiceHelper.delete("pfcs_proplankitset", new QFilter[]{delFilter});
        }
    }
}
