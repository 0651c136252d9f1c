/*
 * Backs a dialog for editing two count thresholds, forewarnbetween and forewarnto, which are kept
 * in row 0 of the form model. When data is bound, both thresholds are filled from the caller's
 * custom parameters, falling back to 80 and 100, and the display texts normalthreshold and
 * warnthreshold are derived from them. Edits are checked so that forewarnbetween never exceeds
 * forewarnto, and a rejected edit is reverted to the old value. Clicking the OK button returns
 * both values to the parent view and closes the dialog. A successful save deletes the other
 * pfcs_countcolorsetting records.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CountColorSettingEditPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    /**
     * Prefixes for the display texts, so a threshold of 80 is shown as "<80" and one of 100 as
     * ">100".
     */
    private static final String LESSETHAN = "<";
    private static final String LARGEETHAN = ">";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the listener on btnok is what routes its clicks into click().
        Button control = this.getControl(BTN_OK);
        control.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        // A cleared field counts as zero here, so clearing forewarnbetween always passes as long
        // as forewarnto is not negative.
        if(name.equals("forewarnbetween")){
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            if(null == newValue){
                newValue = BigDecimal.ZERO;
            }
            BigDecimal forewarnto = (BigDecimal) this.getModel().getValue("forewarnto");
            if(null == forewarnto){
                forewarnto = BigDecimal.ZERO;
            }
            // Only a strict excess is rejected. With forewarnto 100, entering 120 gives compareTo
            // 1, so the error is shown and the field goes back to its previous value. Entering
            // exactly 100 is accepted.
            if(newValue.compareTo(forewarnto) > 0){
                this.getView().showErrorNotification(ResManager.loadKDString("绿色阈值不能大于红色阈值", "CountColorSettingEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                this.getModel().setValue("forewarnbetween", changeData.getOldValue());
            }
        }
        if(name.equals("forewarnto")){
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            if(null == newValue){
                newValue = BigDecimal.ZERO;
            }
            BigDecimal forewarnbetween = (BigDecimal) this.getModel().getValue("forewarnbetween");
            if(null == forewarnbetween){
                forewarnbetween = BigDecimal.ZERO;
            }
            // This mirrors the forewarnbetween check from the other side. With forewarnbetween 80,
            // entering 50 as forewarnto is rejected and reverted.
            if(forewarnbetween.compareTo(newValue) > 0){
                this.getView().showErrorNotification(ResManager.loadKDString("绿色阈值不能大于红色阈值", "CountColorSettingEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                this.getModel().setValue("forewarnto", changeData.getOldValue());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (BTN_OK.equals(key)) {
            int rownum = 0;
            Map<String,Object> map=new HashMap<>(2);
            // Row 0 is read explicitly because afterBindData writes the thresholds to that row.
            BigDecimal  forewarnbetween = (BigDecimal) this.getModel().getValue("forewarnbetween",rownum);
            BigDecimal  forewarnto = (BigDecimal) this.getModel().getValue("forewarnto",rownum);
            // Both values must be present. If either is null, both defaults are returned, and any
            // user value in the other field is dropped.
            if((forewarnbetween!=null) && (forewarnto!=null)){
                map.put("forewarnbetween",forewarnbetween);
                map.put("forewarnto",forewarnto);
                this.getView().returnDataToParent(map);
            }else{
                // 默认阈值 80 / 100
                map.put("forewarnbetween",new BigDecimal(80));
                map.put("forewarnto",new BigDecimal(100));
                this.getView().returnDataToParent(map);
            }
            this.getView().returnDataToParent(map);//赋值后关闭
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("save".equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            // 保存成功后清除其余设置
            DeleteServiceHelper.delete("pfcs_countcolorsetting", new QFilter[]{new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object forewarnbetween = customParams.get("forewarnbetween");
        if(forewarnbetween!=null){
            // The display text is built by string concatenation and set only at bind time, so
            // editing a threshold later does not change it.
            this.getModel().setValue("forewarnbetween",forewarnbetween,0);
            this.getModel().setValue("normalthreshold",LESSETHAN+forewarnbetween,0);
        }else{
            // These defaults match the ones click() returns when a value is missing.
            this.getModel().setValue("forewarnbetween",new BigDecimal(80),0);
            this.getModel().setValue("normalthreshold",LESSETHAN+new BigDecimal(80),0);
        }
        Object forewarnto = customParams.get("forewarnto");
        if(forewarnto!=null){
            this.getModel().setValue("forewarnto",forewarnto,0);
            this.getModel().setValue("warnthreshold",LARGEETHAN+forewarnto,0);
        }else{
            this.getModel().setValue("forewarnto",new BigDecimal(100),0);
            this.getModel().setValue("warnthreshold",LARGEETHAN+new BigDecimal(100),0);
        }
        // The entry grid is refreshed so the row-0 values written above appear in the view.
        this.getView().updateView("entryentity");
    }



}
