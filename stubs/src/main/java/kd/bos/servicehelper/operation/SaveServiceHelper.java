// Stand-in for the host platform (kd.bos): saves records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        return MemoryStore.get().save(objs);
    }

    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] objs) {
        return save(objs);
    }
}
