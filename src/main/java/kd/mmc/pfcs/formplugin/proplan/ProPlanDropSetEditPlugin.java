/*
 * A dialog for choosing a producing organization and a target document entity. It is prefilled
 * from the parent's custom parameters org and entity. The target entity lookup offers only
 * pom_mftorder and prop_mftorder. OK returns the two primary keys to the parent and closes, but
 * only when both are chosen. After a successful save, every other pfcs_dropsetting record of the
 * organization is deleted, so the saved record replaces them.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ProPlanDropSetEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button control = this.getControl("btnok");
        control.addClickListener(this);
        BasedataEdit targetentity = this.getControl("targetentity");
        // Unlike CalParamTuneEditPlugin, there is no null check here, so the form must contain
        // both the btnok and targetentity controls.
        targetentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        if(StringUtils.equalsIgnoreCase("targetentity",key)){
            //过滤目标单据
            QFilter qFilter = new QFilter("number","in", Arrays.asList("pom_mftorder", "prop_mftorder"));
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        //确定
        if("btnok".equals(key)){
            Map<String,Object> map = new HashMap<>(2);
            Object org = this.getModel().getValue("org");
            Object num = this.getModel().getValue("targetentity");
            // If either value is missing, clicking OK does nothing and the dialog stays open.
            if(org != null && num != null){
                map.put("org",((DynamicObject) org).getPkValue());
                map.put("entity",((DynamicObject) num).getPkValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        //保存成功后，删除该组织其余的投放设置
        if("save".equals(opKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            Long org_id = (Long) this.getModel().getValue("org_id");
            // The delete runs only after a successful save and keeps the record just saved.
            Object pk = this.getModel().getDataEntity().getPkValue();
            DeleteServiceHelper.delete("pfcs_dropsetting",new QFilter[]{ new QFilter("org_id","=",org_id), new QFilter("id","!=",pk)});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The keys org and entity match those that click returns, so a value passed back in from a
        // previous selection is shown again.
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        Object org = customParams.get("org");
        if(org != null){
            this.getModel().setValue("org",org);
        }
        Object num = customParams.get("entity");
        if(num != null){
            this.getModel().setValue("targetentity",num);
        }
        // The views are refreshed even when no parameter was given.
        this.getView().updateView("org");
        this.getView().updateView("targetentity");
    }
}
