/*
 * Allows taking products off sale only when each selected product-pool entry has the UNSOLD or
 * SOLD mall status, the same two statuses the on-sale check rejects. Entries with no pool or
 * outside the "selectedProdPoolIds" selection are ignored, and a product with no qualifying
 * entries passes. At most one error is added per product.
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
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品管理下架时，校验商品的下架状态
 * 当前必须为已上架或待上架商品
 *
 */
public class EntProdMangeDownloadProdPoolStatusValidator  extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Loads the same fields as the on-sale pool status validator, though validate reads only
		// the pool's mall status here.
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
		OperateOption option = getOption();
		Set<String> selectedProdPoolIdSet = new HashSet<>();
		// "3,4" becomes {"3","4"}, and comparing these strings with the pool id decides which
		// entries are checked.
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

				String mallStatus = prodPoolDyn.getString("mallstatus");

				// A null mall status fails both comparisons and so raises the error.
				if (!MallStatusEnum.UNSOLD.getVal().equals(mallStatus)
						&& !MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅支持对待上架或已上架的商品下架。", "EntProdMangeDownloadProdPoolStatusValidator_0", "scm-ent-opplugin"));
					// Only the first failing entry is reported for each product.
					break;
				}

			}
		}
	}
}
