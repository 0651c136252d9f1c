// Stand-in for the platform's background task record: whether the task ended and the data it handed back.
package kd.bos.schedule.api;

public class TaskInfo {
    private String data;
    private boolean taskEnd;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
