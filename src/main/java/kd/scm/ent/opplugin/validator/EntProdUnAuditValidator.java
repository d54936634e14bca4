/*
 * Blocks un-auditing of products that are still in use. Each product is first checked on its own
 * fields: its origin, its SPU number and its protocol-entry rows. Products that pass are put in a
 * map from product id to their data entity. Four queries then look for pending listing requests,
 * unaudited price requests, unterminated SPUs and change orders. Each query removes the ids it
 * matches from the map, so a product gets at most one message from these queries, and each later
 * query covers only products not yet flagged. The method returns early once the map is empty.
 */
package kd.scm.ent.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * <p>
 * 商品反审核校验
 *
 */
public class EntProdUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		//反审核的单据商品不能存在相关的变更和协议
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

		//商品id合集 关联商品变更和协议判断和查询一致
		Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(extendedDataEntities.length);

		// A product reaches the map only through a protocol-entry row that has no protocol and a
		// mall status other than SOLD or UNSOLD. A product with an empty protocolentry is never
		// mapped and skips the queries.
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// 只有 origin 为 1 的商品可以反审核，其余为采购方维护的商品
			if (!"1".equals(dynamicObject.getString("origin"))) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("不能反审核采购方维护的商品。", "EntProdUnAuditValidator_3", "scm-ent-opplugin"));
			} else if (StringUtils.isNotBlank(dynamicObject.getString("spunumber"))) {//关联spu就不用校验了
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("商品已关联SPU，不允许反审核。", "EntProdUnAuditValidator_4", "scm-ent-opplugin"));
			} else {
				// 商品关联的协议不为空
				//表体
				DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
				// The put happens per row, before later rows are seen. A product whose first row
				// passes and whose later row fails keeps its map entry, so it may also get a
				// message from the queries.
				for (DynamicObject en : protocolEntry) {
					DynamicObject protocol = en.getDynamicObject("protocol");
					// 商品关联协议不允许反审核
					if (protocol != null) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("商品已关联协议，不允许反审核。", "EntProdUnAuditValidator_0", "scm-ent-opplugin"));
						break;
					}
					// 商品已上架或待上架的需要撤商品
					DynamicObject prodPool = en.getDynamicObject("prodpool");
					if (MallStatusEnum.SOLD.getVal().equals(prodPool.getString("mallstatus"))
							|| MallStatusEnum.UNSOLD.getVal().equals(prodPool.getString("mallstatus"))) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("商品待上架/已上架，不允许反审核。", "EntProdUnAuditValidator_1", "scm-ent-opplugin"));
						break;
					} else {
						idAndDynMap.put(dynamicObject.getLong("id"), dataEntity);
					}
				}

			}

		}

		if (idAndDynMap.isEmpty()) {
			return;
		}

		//1.待办的上架申请单
		QFilter qFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
		// Listing requests with cfmstatus A or E count as pending.
		qFilter.and(new QFilter("cfmstatus", "=", "A").or("cfmstatus", "=", "E"));
		DynamicObjectCollection prodAudits = QueryServiceHelper.query("ent_prodrequest",
				"entryentity.goods goods",
				qFilter.toArray());

		for (DynamicObject prodAudit : prodAudits) {
			// remove both looks up the bill and drops the id, so several rows for one product give
			// only one message.
			ExtendedDataEntity dataEntity = idAndDynMap.remove(prodAudit.getLong("goods"));
			if (dataEntity != null)
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("商品已发起上架申请，不允许反审核，请走商品信息变更流程。", "EntProdUnAuditValidator_2",
								"scm-ent-opplugin"));
		}

		if (idAndDynMap.isEmpty()) {
			return;
		}

		QFilter priceQFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
		// 2.也不能存在没有审核的调价流程，保存或提交状态
		priceQFilter.and(new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.SAVE.getVal(),
				BillStatusEnum.SUBMIT.getVal())));
		DynamicObjectCollection priceRequests = QueryServiceHelper.query("ent_pricerequest",
				"entryentity.goods goods",
				priceQFilter.toArray());
		for (DynamicObject dynamicObject : priceRequests) {
			ExtendedDataEntity dataEntity = idAndDynMap.remove(dynamicObject.getLong("goods"));
			if (dataEntity != null)
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("商品已发起调价申请，不允许反审核，请走商品信息变更流程。",
								"EntProdUnAuditValidator_7", "scm-ent-opplugin"));
		}

		if (idAndDynMap.isEmpty()) {
			return;
		}
		//3.关联的spu查询出来，进行反审核校验
		QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", idAndDynMap.keySet());
		// SPUs in status E are ignored. Rows are ordered by id, so when several SPUs link the
		// product, the message names the first one in id order.
		spuQFilter.and("status", "!=", "E");//查询没有终止的关联SPU
		// try-with-resources closes the DataSet once the rows have been read.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_spu",
				"id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id")) {
			dataSet.forEach(row -> {
				// 商品已关联spu
				ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("goods"));
				if (dataEntity != null)
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("商品已被SPU“{0}”关联，不允许反审核。", "EntProdUnAuditValidator_5",
									"scm-ent-opplugin", row.getString("number")));
			});
		}

		//4.反审核的单据商品不能存在相关的变更
		QFilter infoChangeQFilter = new QFilter("prod", "in", idAndDynMap.keySet());
		// Any change order for the product counts here, whatever its status.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_prodchange_manage",
				"id,prod", infoChangeQFilter.toArray(), null)) {
			dataSet.forEach(row -> {
				ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("prod"));
				if (dataEntity != null)
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("商品已关联商品变更管理单，不允许反审核。",
									"EntProdUnAuditValidator_6", "scm-ent-opplugin"));
			});
		}


	}
}
