// Stand-in for the host platform (kd.bos): loads whole records from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Copies of the matching records; the selector list is ignored (whole records). */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : MemoryStore.get().records(entity)) {
            if (matches(o, filters, null)) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.match(o, bound)) {
                return false;
            }
        }
        return true;
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject[] found = load(entity, "", new QFilter("id", "=", id).toArray());
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
