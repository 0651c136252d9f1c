/*
 * Runs a background task for a form: the task gets the parameters and hands back its result map;
 * the progress form shows the caption, and its close gives the form's close callback the task
 * record, {"taskinfo": <TaskInfo JSON>}, whose data is the result as JSON.
 */
package kd.mmc.pfcs.common.schedule;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;

public class TaskTrigger {
    private final Class<?> taskClass;
    private final IFormView view;
    private final String caption;
    private CloseCallBack closeCallBack;
    private boolean canBackground = true;

    public TaskTrigger(Class<?> taskClass, IFormView view, String caption) {
        this.taskClass = taskClass;
        this.view = view;
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * 执行任务，进度界面关闭时将任务信息返回给回调插件
     */
    @SuppressWarnings("unchecked")
    public void run(Map<String, Object> params) {
        Map<String, Object> result;
        try {
            result = ((Function<Map<String, Object>, Map<String, Object>>) taskClass.getDeclaredConstructor().newInstance()).apply(params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setData(SerializationUtils.toJsonString(result));
        taskInfo.setTaskEnd(true);

        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_progress");
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCustomParam("caption", caption);
        progress.setCloseCallBack(closeCallBack);
        view.showForm(progress);
        IFormView progressView = view.getView(progress.getPageId());
        progressView.returnDataToParent(Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(taskInfo)));
        progressView.close();
    }

    /**
     * 任务能否转入后台运行
     */
    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }
}
