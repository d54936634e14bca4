/*
 * Rejects on-sale requests for products whose selected product-pool entries link a protocol with a
 * status other than "A" or "B". Entries with no pool, entries outside the "selectedProdPoolIds"
 * selection and entries with no protocol all pass. At most one error is added per product,
 * attached to that product's data entity.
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

/**
 * 商家商品管理发起上架 发起上架校验商品的协议状态
 *
 */
public class EntProdManageUploadProtocolStatusValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// Adds the linked protocol's status to the loaded fields so the entry loop can compare it.
		propertys.add("protocolentry.protocol.protocolstatus");
		return propertys;
	}

	@Override
	public void validate() {

		Set<String> selectedProdPoolIdSet = new HashSet<>();
		OperateOption option = this.getOption();
		// Comma-separated ids, so "7,9" gives {"7","9"}; when the variable is absent the set stays
		// empty and no entry is filtered out.
		if (option.containsVariable("selectedProdPoolIds")) {
			String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
			String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
			selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
		}

		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();

			DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("protocolentry");
			for (DynamicObject entryDyn : entryCol) {
				DynamicObject prodPoolDyn = entryDyn.getDynamicObject("prodpool");
				if (prodPoolDyn == null) {
					continue;
				}

				if (!selectedProdPoolIdSet.isEmpty() && !selectedProdPoolIdSet.contains(prodPoolDyn.getString("id"))) {
					continue;
				}

				DynamicObject protocolDyn = entryDyn.getDynamicObject("protocol");
				// A pool entry with no protocol is allowed, which fits the message that products
				// without a protocol may go on sale.
				if (protocolDyn == null) {
					continue;
				}

				if (!"B".equals(protocolDyn.getString("protocolstatus"))
						&& !"A".equals(protocolDyn.getString("protocolstatus"))) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅支持未生效和生效中的协议或无协议的商品上架。", "EntProdManageUploadProtocolStatusValidator_0", "scm-ent-opplugin"));
					// One message per product is enough, so the remaining entries are skipped.
					break;
				}

			}
		}
	}
}
