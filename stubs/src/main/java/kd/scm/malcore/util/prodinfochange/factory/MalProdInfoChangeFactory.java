// Stand-in for the shared library kd.scm.malcore: change handle per info type.
package kd.scm.malcore.util.prodinfochange.factory;

import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class MalProdInfoChangeFactory {
    private static final CommonFieldChangeHandle COMMON = new CommonFieldChangeHandle();

    /** One handle serves every info type; it reads the info type of each row itself. */
    public static CommonFieldChangeHandle getFieldChangeHandleByInfoType(String infotype) {
        return COMMON;
    }
}
