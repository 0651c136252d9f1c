// Stand-in for the platform's background task record: the data the finished task handed back.
package kd.bos.schedule.api;

public class TaskInfo {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
