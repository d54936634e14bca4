/*
 * Checks one product request bill before it is resubmitted: only the first data entity is read,
 * and every error goes on it. Its confirm status must be "C" or "D". Goods and row protocols are
 * then collected: for "C", from rows whose result is "0"; for "D", from every goods row. When any
 * protocol is present, resubmitProtocolCheck looks at the protocol and at ent_prodpool. It fails
 * the bill for biztype "1" with a header protocol in status C, D or E. It also fails the bill if a
 * pool record of those goods meets the mall-status condition for its biztype.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

public class EntProdRequestReSubmitValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		propertys.add("cfmstatus");
		propertys.add("protocolid.id");
		propertys.add("protocolid.protocolstatus");
		propertys.add("biztype");
		propertys.add("protocolstatus");
		propertys.add("entryentity.goods");
		propertys.add("entryentity.entryresult");
		propertys.add("entryentity.protocol");
		return propertys;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities.length > 0) {
			DynamicObject info = dataEntities[0].getDataEntity();
			DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
			Set<Long> goodIds = new HashSet<>(1024);

			String cfmStatus = info.getString("cfmstatus");

			// 协议
			Set<Long> protocolIds = new HashSet<>();

			// Any other status, blank included, adds the not-supported message and skips the
			// protocol check.
			if (!"C".equals(cfmStatus) && !"D".equals(cfmStatus)) {
				String msg = ResManager.loadKDString("仅支持选择一条需“重新修改”的申请单发起重新申请，不支持批量处理。", "EntPriceRequestReSubmitValidator_5", "scm-ent-opplugin", new Object[0]);
				this.addErrorMessage(dataEntities[0], msg);
				return;
			}

			if ("C".equals(cfmStatus)) {
				for (DynamicObject row : entryCol) {
					String result = row.getString("entryresult");

					if (null == row.get("goods")) {
						continue;
					}
					long good = row.getLong("goods.id");
					// Goods id 0 is not collected. A row protocol is collected only with its
					// goods, and 0 means none.
					if ("0".equals(result) && 0 != good) {
						goodIds.add(good);

						if (row.getLong("protocol_id") != 0) {
							protocolIds.add(row.getLong("protocol_id"));
						}
					}
				}
			}

			// Unlike "C", every row with goods counts whatever its entryresult.
			if ("D".equals(cfmStatus)) {
				for (DynamicObject row : entryCol) {
					if (null == row.get("goods")) {
						continue;
					}

					long good = row.getLong("goods.id");
					if (0 != good) {
						goodIds.add(good);

						if (row.getLong("protocol_id") != 0) {
							protocolIds.add(row.getLong("protocol_id"));
						}
					}
				}
			}

			// 如果单据头的协议不为空就去查询协议下是否有商品
			if ((null != info.get("protocolid") && info.getLong("protocolid.id") != 0) || !protocolIds.isEmpty()) {
				resubmitProtocolCheck(goodIds, protocolIds, info);
			}
		}
	}

	// 校验协议状态及商品在商品池中的上下架状态
	private void resubmitProtocolCheck(Set<Long> goodIds, Set<Long> protocolIds, DynamicObject info) {
		long protocolid = info.getLong("protocolid.id");
		String biztype = info.getString("biztype");
		String protocolStatus = info.getString("protocolid.protocolstatus");
		// 协议已为失效/已终止/已作废的，不能操作，给出提示
		if ("1".equals(biztype) && ("C".equals(protocolStatus)
				|| "D".equals(protocolStatus)
				|| "E".equals(protocolStatus))) {
			// Checked only for biztype "1". Returning here skips the pool query, so at most one
			// message is added.
			String msg = ResManager.loadKDString("对于已失效/已终止/已作废的商城协议，不支持快速申请。"
					, "EntPriceRequestReSubmitValidator_2", "scm-ent-opplugin", new Object[0]);
			addErrorMessage(this.getDataEntities()[0], msg);
			return;
		}

		QFilter prodPoolFilter = new QFilter("goods", "in", goodIds);
		// Without a header protocol, the protocols of the collected rows are used.
		prodPoolFilter.and(protocolid != 0 ? new QFilter("protocol", "=", protocolid) : new QFilter("protocol", "in", protocolIds));
		// 需要用X or Y的关系，所以需要用or方法回溯
		if ("1".equals(biztype)) {
			// For biztype "1" a pool record matches when it is SOLD or UNSOLD. For every other
			// biztype it matches only when it is neither.
			prodPoolFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal())
					.or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
		} else {
			prodPoolFilter.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLD.getVal())
					.and("mallstatus", "!=", MallStatusEnum.UNSOLD.getVal()));
		}
		DynamicObjectCollection goodPools = QueryServiceHelper
				.query("ent_prodpool", "id", prodPoolFilter.toArray());

		// One matching id is enough for a single error. Biztype "2" switches to the delisted-goods
		// message.
		if (goodPools.size() > 0) {
			String msg = ResManager.loadKDString("对于已关联协议并上架的商品，不支持快速申请。"
					, "EntPriceRequestReSubmitValidator_3", "scm-ent-opplugin", new Object[0]);
			if ("2".equals(biztype)) {
				msg = ResManager.loadKDString("对于已下架的商品，不支持快速申请。"
						, "EntPriceRequestReSubmitValidator_4", "scm-ent-opplugin", new Object[0]);
			}
			addErrorMessage(this.getDataEntities()[0], msg);
		}
	}

}
