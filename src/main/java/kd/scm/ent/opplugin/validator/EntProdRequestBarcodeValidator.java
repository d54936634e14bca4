/*
 * Reads the goods rows of each product request bill, skipping bills whose biztype is "2", and adds
 * barcode errors to the bill they belong to. A first pass builds per-bill maps from barcode to
 * goods numbers and from bill id to goods ids. It also gathers all barcodes and supplier ids and
 * raises the several-barcodes error as it goes. A second pass uses the maps to report a barcode
 * held by more than one goods. The last pass runs one ent_prodmanage query over the gathered
 * barcodes and suppliers. It then matches each bill's rows against its own supplier's results.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

/**
 * Checks barcodes on product request bills three ways: goods with more than one barcode in one
 * bill, one barcode shared by different goods in one bill, and barcodes already used by another
 * product of the same supplier in ent_prodmanage.
 */
public class EntProdRequestBarcodeValidator extends AbstractValidator {
	@Override
	public void validate() {
		// Gathered across all bills, so the ent_prodmanage lookup is a single query for the whole
		// batch.
		List<String> barcodes = new ArrayList<>(1024);
		//供应商id集合

		Set<Long> supIds = new HashSet<>(1024);

		//key:complete_bill_id,value:{key:barcode,value:goodNums}
		Map<Long, Map<String, Set<String>>> prodId_BarcodeMap = new HashMap<>(1024);//a)
		// Bill id to its goods ids. A missing key tells the last pass that the first pass skipped
		// this bill.
		Map<Long, Set<Long>> prodId_goodsIdMap = new HashMap<>(1024);//b)
		for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			// Made fresh per bill, so the several-barcodes check only compares rows of the same
			// bill.
			Map<Long, Set<String>> goodsId2BarcodeSetMap = new HashMap<>(64);

			final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			long id = dataEntity.getLong("id");
			if ("2".equals(dataEntity.getString("biztype"))) {
				continue;
			}

			//key:barcode,value:goodNums
			Map<String, Set<String>> barcodeMap = new HashMap<>(1024);
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
			//商品ID集合
			Set<Long> goodsSet = new HashSet<>(1024);
			//商品黑名单 去重存储条形码不一致的商品ID，添加操作提示
			Set<Long> invalidGoodsIdSet = new HashSet<>(entrys.size());
			for (DynamicObject row : entrys) {
				DynamicObject goodsDyn = row.getDynamicObject("goods");
				if (null == goodsDyn || StringUtils.isEmpty(row.getString("barcode"))) {
					//商品分录信息不全，不做校验处理。
					//条形码为空，不做后续校验处理
					continue;
				}
				//条形码
				String barcode = row.getString("barcode");

				//同一个商品存在多个分录中，条形码需要一致。
				Set<String> barcodeSet = goodsId2BarcodeSetMap.computeIfAbsent(row.getLong("goods_id"),
						k -> new HashSet<>(entrys.size()));
				barcodeSet.add(barcode);
				// Set.add is true only the first time, so each goods gets one message. For
				// example, barcodes "A", "A", "B" grow the set to {A, B} and report once. A later
				// "C" gives size 3 but no second message.
				if (barcodeSet.size() > 1 && invalidGoodsIdSet.add(goodsDyn.getLong("id"))) {
					final String msg = ResManager.loadKDString("商品{0}存在多个分录中，条形码需要一致。",
							"EntProdRequestBarcodeValidator_6", "scm-ent-opplugin",
							new Object[] { goodsDyn.getString("number") });
					addErrorMessage(extendedDataEntity, msg);
				}

				barcodes.add(barcode);
				supIds.add(dataEntity.getLong("supplier.id"));
				Set<String> goodsNumberSet = new HashSet<>(1024);

				// Reuses the set stored for this barcode, so goods on different rows with the same
				// barcode end up together.
				if (null != barcodeMap.get(barcode)) {
					goodsNumberSet = barcodeMap.get(barcode);
				}
				goodsNumberSet.add(row.getDynamicObject("goods").getString("number"));
				barcodeMap.put(barcode, goodsNumberSet);
				goodsSet.add(row.getDynamicObject("goods").getLong("id"));
			}

			// Stored even when empty, so the last pass can tell this bill was collected.
			prodId_goodsIdMap.put(id, goodsSet);
			prodId_BarcodeMap.put(dataEntity.getLong("id"), barcodeMap);

		}

		StringBuilder stringBuilder = new StringBuilder();
		//a)
		for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

			final DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			Map<String, Set<String>> barcodeMap = prodId_BarcodeMap.get(dataEntity.getLong("id"));
			if (null != barcodeMap) {
				for (Map.Entry<String, Set<String>> map : barcodeMap.entrySet()) {
					// One goods number means the barcode is consistent; two or more is a conflict.
					if (map.getValue().size() > 1) {
						// Cleared here because one builder is shared by all bills and barcodes.
						stringBuilder.setLength(0);
						for (final String key : map.getValue()) {

							stringBuilder.append(key).append(',');
						}
						// All but the last character is kept to drop the trailing comma. For
						// example, numbers {P1, P2} build "P1,P2," and show as "P1,P2", in
						// hash-set order.
						addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("商品条形码“{0}”存在冲突的商品“{1}”。",
										"EntProdRequestBarcodeValidator_3", "scm-ent-opplugin",
										new Object[] { map.getKey(), stringBuilder
												.subSequence(0, stringBuilder.toString().length() - 1) }));
					}
				}
			}
		}
		//b)查询商品池中是否存在冲突的条形码
		if (barcodes.size() > 0) {
			// Barcode and supplier are filtered separately, so a record can match one bill's
			// barcode under another bill's supplier. Grouping by supplier below keeps each bill to
			// its own supplier.
			QFilter qFilter = new QFilter("barcode", "in", barcodes);
			qFilter.and(new QFilter("supplier", "in", supIds));
			String selectors = "id,barcode,supplier,origin,number,status";
			final DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", selectors,
					qFilter.toArray());
			Map<Long, Map<String, List<DynamicObject>>> sup_BarcodeMap = new HashMap<>(1024);
			for (DynamicObject info : prods) {
				Long supId = info.getLong("supplier");
				String barcode = info.getString("barcode");
				// Keeps every product per supplier and barcode, so each one that shares a barcode is
				// checked.
				Map<String, List<DynamicObject>> barcode_goodMap = new HashMap<>(1024);
				if (null != sup_BarcodeMap.get(supId)) {
					barcode_goodMap = sup_BarcodeMap.get(supId);
				}
				barcode_goodMap.computeIfAbsent(barcode, k -> new ArrayList<>()).add(info);
				sup_BarcodeMap.put(supId, barcode_goodMap);
			}
			if (sup_BarcodeMap.size() > 0) {
				for (final ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
					final DynamicObject dataEntity = extendedDataEntity.getDataEntity();

					final DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
					long supId = dataEntity.getLong("supplier.id");
					Map<String, List<DynamicObject>> barcode_goodMap = sup_BarcodeMap.get(supId);

					Set<Long> goodsSet = prodId_goodsIdMap.get(dataEntity.getLong("id"));
					// 该供应商无已有条形码，或单据未参与条形码收集，跳过
					if (null == barcode_goodMap || null == goodsSet) {
						continue;
					}
					for (DynamicObject row : entrys) {
						if (null != row.getDynamicObject("goods") && !StringUtils.isEmpty(row.getString("barcode"))) {
							// The empty default makes a barcode with no existing record loop zero
							// times.
							for (DynamicObject prod : barcode_goodMap.getOrDefault(row.getString("barcode"), new ArrayList<>())) {
								long goodsId = prod.getLong("id");
								String status = prod.getString("status");
								String origin = prod.getString("origin");
								String prodNum = prod.getString("number");
								// A record whose id is this row's goods, or any goods of the same
								// bill, is not counted. Conflicts inside the bill were already
								// reported by the second pass.
								if (row.getDynamicObject("goods").getLong("id") == goodsId || goodsSet.contains(goodsId)) {
									continue;
								}
								// Status "C" uses the existing-goods message. Any other status
								// picks a draft message by origin: "1" gives the supplier-side
								// text, and anything else gives the purchase-side text.
								if (status.equals("C")) {
									addErrorMessage(extendedDataEntity, ResManager.loadKDString(
											"商品“{0}”与已有商品“{1}”的条形码冲突。",
											"EntProdRequestBarcodeValidator_5", "scm-ent-opplugin",
											new Object[] { row.getDynamicObject("goods").getString("number"), prodNum }));
								} else {
									if (origin.equals("1")) {
										addErrorMessage(extendedDataEntity, ResManager.loadKDString(
												"商品“{0}”与已有供应商端暂存的商品“{1}”的条形码冲突。",
												"EntProdRequestBarcodeValidator_1", "scm-ent-opplugin",
												new Object[] { row.getDynamicObject("goods").getString("number"),
														prodNum }));
									} else {
										addErrorMessage(extendedDataEntity, ResManager.loadKDString(
												"商品“{0}”与已有采购端暂存的商品“{1}”的条形码冲突。",
												"EntProdRequestBarcodeValidator_2", "scm-ent-opplugin",
												new Object[] { row.getDynamicObject("goods").getString("number"),
														prodNum }));
									}
								}
							}
						}
					}

				}
			}
		}

	}
}
