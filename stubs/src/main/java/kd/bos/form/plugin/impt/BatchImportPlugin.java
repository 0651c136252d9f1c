// Stand-in for the platform's import plugin base: it sees the import's context and the rows before
// they are saved.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected ImportContext ctx;

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The import runs: the rows pass beforeSave on their way to the store. */
    public void importRows(ImportContext ctx, List<ImportBillData> billdatas) {
        this.ctx = ctx;
        beforeSave(billdatas, new ImportLogger());
    }
}
