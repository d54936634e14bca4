/*
 * Refuses info change for any product whose status is not exactly "C", a null status included,
 * with a message naming its number.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品信息变更校验：仅已审核的商品可以变更。
 */
public class EntProdManageInfoChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity ext : getDataEntities()) {
            if (!"C".equals(ext.getDataEntity().getString("status"))) {
                addErrorMessage(ext, ResManager.loadKDString("商品“{0}”未审核，不能进行信息变更。",
                        "EntProdManageInfoChangeValidator_0", "scm-ent-opplugin",
                        ext.getDataEntity().getString("number")));
            }
        }
    }
}
