// Stand-in for the shared library kd.scm.malcore: applies a change bill's attribute rows to a product.
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class ProdAttributeEntryChangeHandleImpl extends CommonFieldChangeHandle {
    private static final String ENTRY = "prodattributeentry";

    /** A bill row updates the product row whose id is its srcbillentryid; srcbillentryid 0 adds a row. */
    @Override
    public void changeEffectUpdateProd(DynamicObject bill, DynamicObject prod) {
        DynamicObjectCollection prodRows = prod.getDynamicObjectCollection(ENTRY);
        for (DynamicObject billRow : bill.getDynamicObjectCollection(ENTRY)) {
            long srcId = billRow.getLong("srcbillentryid");
            DynamicObject target = null;
            if (srcId == 0) {
                target = prodRows.addNew();
            } else {
                for (DynamicObject row : prodRows) {
                    if (row.getLong("id") == srcId) {
                        target = row;
                    }
                }
            }
            if (target != null) {
                target.set("prodattribute", billRow.get("prodattribute"));
                target.set("prodattributevalue", billRow.get("prodattributevalue"));
                target.set("attributeremark", billRow.get("attributeremark"));
            }
        }
    }
}
