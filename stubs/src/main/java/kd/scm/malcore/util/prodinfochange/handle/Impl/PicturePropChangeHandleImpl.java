// Stand-in for the shared library kd.scm.malcore: applies a change bill's pictures to a product.
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class PicturePropChangeHandleImpl extends CommonFieldChangeHandle {
    /** The picture fields of a product and of its change bill. */
    public static final String[] PICTURES = {"thumbnail", "picture1", "picture2", "picture3", "picture4"};

    @Override
    public void changeEffectUpdateProd(DynamicObject bill, DynamicObject prod) {
        for (String f : PICTURES) {
            prod.set(f, bill.get(f));
        }
    }
}
