// Stand-in for the shared library kd.scm.malcore: applies one field change row to a product.
package kd.scm.malcore.util.prodinfochange.handle;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonFieldChangeHandle {
    /** Info type of a row that changes a reference; its new value is the row's basedataid. */
    public static final String INFOTYPE_BASEDATA = "basedata";

    public void changeEffectUpdateProd(DynamicObject source, DynamicObject prod) {
        String field = source.getString("chgfield");
        if (INFOTYPE_BASEDATA.equals(source.getString("infotype"))) {
            prod.set(field, source.getLong("basedataid"));
        } else {
            prod.set(field, source.getString("newvalue"));
        }
    }
}
