// Stand-in for the host platform (kd.bos): id generator.
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public class DBServiceHelper {
    /** A new id above every id in use. */
    public static long genGlobalLongId() {
        return MemoryStore.get().genId();
    }
}
