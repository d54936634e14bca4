/*
 * Checks, before products go on sale, that each product is audited and that none of its selected
 * product-pool entries already has the UNSOLD or SOLD mall status. An optional
 * "selectedProdPoolIds" operation variable limits the entry check to the listed pool ids. Errors
 * are attached to each product's own data entity.
 */
package kd.scm.ent.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商家商品管理发起上架 发起上架校验商品的mallstatus状态
 *
 */
public class EntProdManageUploadProdPoolStatusValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Adds the protocol status, entry id and pool mall status to the loaded fields along with
		// the product status, so validate can read them from the entity.
		Set<String> propertys = super.preparePropertys();
		propertys.add("protocolentry.protocol.protocolstatus");
		propertys.add("protocolentry.id");
		propertys.add("protocolentry.prodpool.mallstatus");
		propertys.add("prodpool");
		propertys.add("protocol");
		propertys.add("status");
		return propertys;
	}

	@Override
	public void validate() {
		OperateOption option = this.getOption();
		Set<String> selectedProdPoolIdSet = new HashSet<>();
		// The variable holds a comma-separated id list; "101,102" becomes {"101","102"}, and these
		// strings are compared with each pool's id.
		if (option.containsVariable("selectedProdPoolIds")) {
			String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
			String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
			selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
		}

		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();

			// 商品必须审核后才能上架
			if (!BillStatusEnum.AUDIT.getVal().equals(dyn.getString("status"))) {
				String msg = ResManager.loadKDString("请先审核商品，再发起上架。", "EntProdManageUploadProdPoolStatusValidator_2", "scm-ent-opplugin");
				// No break or continue follows, so an unaudited product still has its entries
				// checked and can get two errors.
				this.addErrorMessage(extendedDataEntity, msg);
			}

			DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("protocolentry");
			for (DynamicObject entryDyn : entryCol) {
				DynamicObject prodPoolDyn = entryDyn.getDynamicObject("prodpool");
				if (prodPoolDyn == null) {
					continue;
				}

				// An empty set means no selection was passed, so every entry that has a pool is
				// checked.
				if (!selectedProdPoolIdSet.isEmpty() && !selectedProdPoolIdSet.contains(prodPoolDyn.getString("id"))) {
					continue;
				}
				String mallStatus = prodPoolDyn.getString("mallstatus");
				if (MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品价格生效日期晚于当前日期，待生效后自动上架，无需人工处理。", "EntProdManageUploadProdPoolStatusValidator_0", "scm-ent-opplugin"));
					// Stops at the first failing entry, giving at most one mall-status message per
					// product.
					break;
				}

				if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品已上架，无需重复上架，请重新勾选。", "EntProdManageUploadProdPoolStatusValidator_1", "scm-ent-opplugin"));
					break;
				}

			}
		}
	}
}
