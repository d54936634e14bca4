/*
 * Stops products from being taken off sale while a download-type audit bill for them is pending,
 * meaning its confirm status is not "B", "C" or "D". Each selected product-pool entry is first
 * turned into a unique key by the pool service, and that key is mapped to its product. Matching
 * audit bills for every product in the batch are then loaded in one query. Each bill item's key is
 * checked against the collected keys, and the error goes to the product mapped to the matching
 * key.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;
import kd.scm.ent.business.prodrequest.enums.EntBizTypeEnum;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;

/**
 * 校验商品是否关联下架申请单
 *
 */
public class EntProdMangeDownloadAuditBillValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Requests every field of the bill entity rather than a fixed list, so the pool objects
		// handed to the pool service are fully loaded.
		super.preparePropertys().addAll(getValidateContext().getBillEntityType().getAllFields().keySet());
		return super.preparePropertys();
	}

	@Override
	public void validate() {
		OperateOption option = getOption();
		Set<String> selectedProdPoolIdSet = new HashSet<>(16);
		// Same comma-separated selection as the other validators: "5,6" keeps only pools 5 and 6,
		// and when the variable is absent all pools are used.
		if (option.containsVariable("selectedProdPoolIds")) {
			String selectedProdPoolIds = option.getVariableValue("selectedProdPoolIds");
			String[] selectedProdPoolIdsArr = selectedProdPoolIds.split(",");
			selectedProdPoolIdSet = new HashSet<>(Arrays.asList(selectedProdPoolIdsArr));
		}

		ExtendedDataEntity[] dataEntities = getDataEntities();
		Set<Long> goodsIdSet = new HashSet<>(dataEntities.length);

		// 构建uniqueKey
		EntProdPoolService pmmProdPoolService = EntBusinessServiceFactory.getServiceThrowable(
				EntProdPoolService.class, "STANDARD");
		Map<EntProdPoolUniqueKey, ExtendedDataEntity> uniqueKey2EntityMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();

			// Every product id is collected, even for a product with no selected pool, so the bill
			// query covers the whole batch.
			goodsIdSet.add(dyn.getLong("id"));

			DynamicObjectCollection prodPoolEntryCol = dyn.getDynamicObjectCollection("protocolentry");
			for (DynamicObject prodPoolEntryDyn : prodPoolEntryCol) {
				DynamicObject prodPoolDyn = prodPoolEntryDyn.getDynamicObject("prodpool");
				if (prodPoolDyn == null) {
					continue;
				}
				if (!selectedProdPoolIdSet.isEmpty() && !selectedProdPoolIdSet.contains(prodPoolDyn.getString("id"))) {
					continue;
				}

				EntProdPool pmmProdPool = pmmProdPoolService.getPmmProdPool(prodPoolDyn);
				// When two products yield the same key, the later product replaces the earlier
				// one, so errors for that key land on the later product.
				uniqueKey2EntityMap.put(pmmProdPoolService.getUniqueKey(pmmProdPool), extendedDataEntity);
			}
		}

		// 获取商品关联的未审批通过的下架单据
		QFilter prodAuditFilter = new QFilter("entryentity.goods", "in", goodsIdSet)
				.and("cfmstatus", "!=", "B")
				.and("cfmstatus", "!=", "D")
				.and("cfmstatus", "!=", "C")
				.and("biztype", "=", EntBizTypeEnum.DOWNLOAD.getVal());

		EntProdAuditService pmmProdAuditService = EntBusinessServiceFactory.getServiceThrowable(
				EntProdAuditService.class, "STANDARD");
		// All pending download bills are fetched before matching, so the key checks below run in
		// memory.
		List<EntProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByFilters(Collections.singletonList(prodAuditFilter));

		// 遍历下架单据, 校验商品唯一键是否匹配
		for (EntProdAuditEntity pmmProdAuditEntity : pmmProdAuditEntityList) {
			for (EntProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity
					.getPmmProdAuditItemEntityList()) {
				EntProdPoolUniqueKey uniqueKey = pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity);
				// The pool service decides the match, and it receives a fresh list of all keys
				// collected above.
				if (pmmProdPoolService.matchUniqueKey(uniqueKey, new ArrayList<>(uniqueKey2EntityMap.keySet()))) {
					String msg = ResManager.loadKDString("商品{0}关联了未审批通过下架申请单：{1}，请先处理。", "EntProdMangeDownloadAuditBillValidator_0", "scm-ent-opplugin",
							pmmProdAuditItemEntity.getGoodsNumber(), pmmProdAuditEntity.getBillNo());
					this.addErrorMessage(uniqueKey2EntityMap.get(uniqueKey), msg);
					// Only the first matching item of each bill is reported, so one bill adds at
					// most one message while other bills can still add their own.
					break;
				}
			}
		}

	}
}
