// Stand-in for the platform's import context: the list (page) the import was started from.
package kd.bos.form.plugin.impt;

public class ImportContext {
    private final String listName;

    public ImportContext(String listName) {
        this.listName = listName;
    }

    public String getListName() {
        return listName;
    }
}
