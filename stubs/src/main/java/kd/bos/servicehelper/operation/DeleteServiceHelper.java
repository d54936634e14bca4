// Stand-in for the host platform (kd.bos): deletes records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id", filters)) {
            n += MemoryStore.get().remove(entity, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
