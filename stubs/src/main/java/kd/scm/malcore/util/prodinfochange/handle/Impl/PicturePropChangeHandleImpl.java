// Stand-in for the shared library kd.scm.malcore: applies a change bill's pictures to a product.
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class PicturePropChangeHandleImpl extends CommonFieldChangeHandle {
    @Override
    public void changeEffectUpdateProd(DynamicObject bill, DynamicObject prod) {
        for (String f : new String[] {"thumbnail", "picture1", "picture2", "picture3", "picture4"}) {
            prod.set(f, bill.get(f));
        }
    }
}
