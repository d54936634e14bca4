/*
 * Blocks putting products on sale when the product's supplier has enable "0" or mall status "C".
 * Both checks run, so one product can get two errors.
 */
package kd.scm.ent.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 发起上架校验商家是否有效
 *
 */
public class EntProdManageUploadSupplierEffectValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// Loads the supplier's id, enable flag and mall status so validate can read them from the
		// product entity.
		propertys.add("supplier.id");
		propertys.add("supplier.enable");
		propertys.add("supplier.mallstatus");
		return propertys;
	}

	@Override
	public void validate() {

		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();

			DynamicObject supplierDyn = dynamicObject.getDynamicObject("supplier");
			// The values are compared as strings, so only the exact value "0" triggers the error.
			if ("0".equals(supplierDyn.getString("enable"))) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商家已禁用，商品无法上架。", "EntProdManageUploadSupplierEffectValidator_0", "scm-ent-opplugin"));
			}
		
			if ("C".equals(supplierDyn.getString("mallstatus"))) {
				this.addErrorMessage(extendedDataEntity,  ResManager.loadKDString("商家已冻结，商品无法上架。", "EntProdManageUploadSupplierEffectValidator_1", "scm-ent-opplugin"));
			}
		}
	}
}
