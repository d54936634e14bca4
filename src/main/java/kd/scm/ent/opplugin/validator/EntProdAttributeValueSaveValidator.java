/*
 * Refuses saving any attribute value whose origin is not the string "1"; each failing entity gets
 * its own error while the others in the batch still pass.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品属性值保存校验：只有 origin 为 1 的属性值可以修改，其余为采购方维护。
 */
public class EntProdAttributeValueSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity ext : getDataEntities()) {
            // Comparing from the literal side makes a missing origin count as not "1" instead of
            // throwing.
            if (!"1".equals(ext.getDataEntity().getString("origin"))) {
                addErrorMessage(ext, ResManager.loadKDString("不能修改采购方维护的属性值。",
                        "EntProdAttributeValueSaveValidator_0", "scm-ent-opplugin"));
            }
        }
    }
}
