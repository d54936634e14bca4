/*
 * Checks listing-request bills before submit. It first maps each goods id on bills in status A to
 * its bill, and runs one query on ent_prodchange_manage for all of those ids. It then walks each
 * bill and checks its confirm status, bill status, invalid protocols and empty goods. For
 * upload-type bills it also checks every row's ladder price, goods, class, settlement price, price
 * dates and main image. Errors are attached to each bill with addErrorMessage rather than thrown,
 * so one bill can collect many messages and the other bills are still checked.
 */
package kd.scm.ent.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.business.prodrequest.enums.EntBizTypeEnum;

/**
 * <p>
 * 企业商品控制台上架申请单提交校验
 *
 */
public class EntProdRequestSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {

		//取出当前正在流转的商品id和对应的dataEntity
		Map<Long, ExtendedDataEntity> prodIdAndDynMap = new HashMap<>(dataEntities.length);
		// Only bills whose billstatus is A add goods ids. If two bills in the batch carry the same
		// goods id, the later bill overwrites the earlier one in the map, so any change-order
		// error for that id lands on the later bill.
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				DynamicObject goods = entry.getDynamicObject("goods");
				if (goods != null) {
					if (dataEntity.getString("billstatus").equals("A")) {
						long prodId = goods.getLong("id");
						prodIdAndDynMap.put(prodId, extendedDataEntity);
					}
				}
			}
		}
		//查询出正在流转的商品变更单 商品不允许正在上架申请时,发起变更
		//变更已提交，商品变更审核未通过
		QFilter qFilter = new QFilter("prod", "in", prodIdAndDynMap.keySet());
		// Together with the product filter, a change order matches when it is in billstatus B or
		// its cfmstatus is A.
		QFilter statusFilter = new QFilter("billstatus", "=", "B").or("cfmstatus", "=", "A");
		qFilter.and(statusFilter);

		DynamicObjectCollection prodChgs = QueryServiceHelper.query("ent_prodchange_manage",
				"prod.id prod,prod.number prodnumber",
				qFilter.toArray());
		// One message is added per matching change row, so a product with two such change orders
		// gets the message twice on the same bill.
		for (DynamicObject prodChg : prodChgs) {
			String message = ResManager.loadKDString("商品%s存在进行中的变更单，不允许提交。", "EntProdRequestSubmitValidator_2",
					"scm-ent-opplugin");
			this.addErrorMessage(prodIdAndDynMap.get(prodChg.getLong("prod")), String.format(message, prodChg.getString("prodnumber")));
		}


		// The set is shared across all bills in the batch. Once a protocol id has been reported,
		// later rows and later bills that use the same protocol add no message, because Set.add
		// returns false for it.
		Set<Long> invalidProtocolIdSet = new HashSet<>(64);
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject prodReqBill = extendedDataEntity.getDataEntity();
			// A cfmstatus of C or D ends all checks for this bill. A wrong billstatus below only
			// adds a message, and the bill is still checked further.
			if (null != prodReqBill.getString("cfmstatus")
					&& (prodReqBill.getString("cfmstatus").equals("C") || prodReqBill.getString("cfmstatus").equals("D"))) {// 不允许正在流转的不同意单据再次提交
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("不同意的上架申请不允许再次提交。", "EntProdRequestSubmitValidator_0", "scm-ent-opplugin"));
				continue;
			} else if (!prodReqBill.getString("billstatus").equals("A")
					&& !prodReqBill.getString("billstatus").equals("D")) {// 不允许提交的状态
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("此单据已提交，不允许再次提交。", "EntProdRequestSubmitValidator_1", "scm-ent-opplugin"));
			}// 商品为空时，不能提交
			DynamicObjectCollection entryCol = prodReqBill.getDynamicObjectCollection("entryentity");
			boolean isEmptyGoods = true;

			// One pass both detects whether any row has goods and checks protocol status, so
			// protocol errors are still reported on a bill that has no goods.
			for (DynamicObject row : entryCol) {
				DynamicObject goods = row.getDynamicObject("goods");
				if (null != goods) {
					isEmptyGoods = false;
				}

				DynamicObject protocol = row.getDynamicObject("protocol");
				if (null != protocol) {
					String protocolStatus = protocol.getString("protocolstatus");
					// 协议状态为 C、D、E 时报错，同一协议只报一次
					if (("C".equals(protocolStatus) || "D".equals(protocolStatus) || "E".equals(protocolStatus))
							&& invalidProtocolIdSet.add(protocol.getLong("id"))) {
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("协议【{0}】已失效/终止/作废，上架申请单不能提交。", "EntProdRequestProtocolValidator_6",
										"scm-ent-opplugin", protocol.getString("protocolname")));
					}
				}
			}
			if (isEmptyGoods) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("至少录入一条商品信息。", "PmmProdAuditSubmitValidator_4", "scm-pmm-opplugin"));
				continue;

			}
			//商品审核提交校验
			int seq = 0;
			if (EntBizTypeEnum.UPLOAD.getVal().equals(prodReqBill.getString("biztype"))) {
				for (DynamicObject row : entryCol) {
					seq++;

					DynamicObject goods = row.getDynamicObject("goods");
					String pricetype = row.getString("pricetype");
					// A ladder-priced row fails when it has no ladder rows or when any ladder
					// price compares equal to zero (0.00 counts as zero). The continue then skips
					// every other check for that row.
					if ("B".equals(pricetype)) { // 阶梯价
						DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentryentity");
						boolean isExistLad = true;
						for (DynamicObject subrow : subEntry) {
							if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) == 0) {
								isExistLad = false;
								break;
							}
						}
						if (subEntry.size() == 0 || !isExistLad) {
							this.addErrorMessage(extendedDataEntity,
									MessageFormat.format(ResManager.loadKDString("第{0}行没有设置阶梯价。", "PmmProdAuditSubmitValidator_9",
											"scm-pmm-opplugin"), seq));
							continue;
						}
					}

					DynamicObject goodClass = row.getDynamicObject("class");
					DynamicObject protocolentry = row.getDynamicObject("protocolentry");
					Date priceEffectDate = row.getDate("priceeffectdate");
					Date priceInvalidDate = row.getDate("priceinvaliddate");
					// Goods code and class are required only when the row has no protocol entry.
					if (null == protocolentry) {
						if (null == goods) {
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("请填写“商品明细”第{0}行“商品编码”。",
											"PmmProdAuditSubmitValidator_1", "scm-pmm-opplugin", seq));
						}
						if (null == goodClass) {
							this.addErrorMessage(extendedDataEntity,
									ResManager.loadKDString("请填写“商品明细”第{0}行“商品分类”。",
											"PmmProdAuditSubmitValidator_2", "scm-pmm-opplugin", seq));
						}
					}
					// This check runs only when goods is set, and a price that compares equal to
					// zero is treated as not filled in.
					if (goods != null && row.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) == 0) {
						String message = ResManager.loadKDString("请填写“商品明细”第{0}行“结算价”。",
								"PmmProdAuditSubmitValidator_3", "scm-pmm-opplugin", seq);
						this.addErrorMessage(extendedDataEntity, message);
					}
					DynamicObject protocol = row.getDynamicObject("protocol");
					// Both price dates are required only when the row has both goods and a
					// protocol.
					if (null != goods && null == priceEffectDate && protocol != null) {
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("请填写“商品明细”第{0}行“价格生效日期”。",
										"PmmProdAuditSubmitValidator_6", "scm-pmm-opplugin", seq));
					}
					if (null != goods && null == priceInvalidDate && protocol != null) {
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("请填写“商品明细”第{0}行“价格失效日期”。",
										"PmmProdAuditSubmitValidator_7", "scm-pmm-opplugin", seq));
					}
					// The main image counts as missing when thumbnail is null or an empty string.
					// The message names the goods as name(number).
					if (null != goods && (null == goods.get("thumbnail") || StringUtils.isEmpty(goods.getString("thumbnail")))) {
						String name = goods.getString("name");
						String number = goods.getString("number");

						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("商品：{0}需完善商品主图信息，请检查。",
										"PmmProdAuditSubmitValidator_5", "scm-pmm-opplugin", name + '(' + number + ')'));
					}
				}
			}


		}


	}


}
