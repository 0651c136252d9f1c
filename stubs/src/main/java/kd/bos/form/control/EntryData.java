// Stand-in for the platform's page of entry rows a grid shows: here always all of them.
package kd.bos.form.control;

public class EntryData {
    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
