// Stand-in for the host platform (kd.bos): batch import plug-in base; its save stores each row as a record.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.MemoryStore;

public class BatchImportPlugin {
    private String entity;

    /** Names the entity imported into (host extra). */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
    }

    /** Saves each row as a new record (references by {"number": ..} or id) and puts its id into the row. */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        List<Long> ids = new ArrayList<>();
        for (ImportBillData row : rows) {
            DynamicObject o =
                MemoryStore.get().fromMap(EntityMetadataCache.getDataEntityType(entity), row.getData(), true);
            MemoryStore.get().save(new DynamicObject[] {o});
            row.getData().put("id", o.getPkValue());
            ids.add((Long)o.getPkValue());
        }
        return ApiResult.success(ids);
    }
}
