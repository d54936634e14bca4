/*
 * Limits each primary goods to six package combinations. The first pass counts, across all bills
 * being validated, the entry rows marked isprimary that have goods. The second pass adds counts
 * from stored pmm_packageselection records with status "C", enable "1" and a primary entry for one
 * of those goods, grouped per goods id. The third pass adds an error to a bill for each primary
 * row whose goods total is over six. preparePropertys loads the numbers, names, goods fields and
 * primary flag these passes read.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntPackageSelectionMainGoodsValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("number");
        propertys.add("name");
        propertys.add("entryentity.goods");
        propertys.add("entryentity.goods.id");
        propertys.add("entryentity.goods.number");
        propertys.add("entryentity.goods.name");
        propertys.add("entryentity.isprimary");
        return propertys;
    }

    public void validate() {
        // 根据主商品获取数量
        Map<Long, Integer> goodsmap = new HashMap<Long, Integer>(dataEntities.length);
        Set<Long> mainGoodids = new HashSet<Long>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
            Long mainGoods = null;
            for (DynamicObject entry : entryentitys) {
                // 主商品
                if (entry.getBoolean("isprimary") && entry.getDynamicObject("goods") != null) {
                    // 主商品
                    mainGoods = entry.getLong("goods.id");
                    mainGoodids.add(mainGoods);
                    // Counts per row, so two bills in one batch using the same primary goods give
                    // it a count of 2.
                    if (goodsmap.get(mainGoods) != null) {
                        goodsmap.put(mainGoods, goodsmap.get(mainGoods).intValue() + 1);
                    } else {
                        goodsmap.put(mainGoods, 1);
                    }
                }
            }
        }
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("entryentity.isprimary", "=", true);
        // Restricts the stored query to the primary goods found in this batch.
        filter.and("entryentity.goods.id", "in", mainGoodids);
        // Try-with-resources closes both the query DataSet and the grouped one.
        try (DataSet ds = QueryServiceHelper.queryDataSet("PackageSelectionMainGoodsValidator", "pmm_packageselection",
            "entryentity.goods.id", new QFilter[] {filter}, null);
            DataSet groupds = ds.groupBy(new String[] {"entryentity.goods.id"}).count("count").finish()) {
            while (groupds.hasNext()) {
                Row row = groupds.next();
                Long mainGoods = row.getLong("entryentity.goods.id");
                // Stored counts are added onto the in-memory ones: 2 from this batch plus 5 stored
                // gives 7.
                if (goodsmap.get(mainGoods) != null) {
                    goodsmap.put(mainGoods,
                        goodsmap.get(mainGoods).intValue() + row.getInteger("count").intValue());
                } else {
                    goodsmap.put(mainGoods, row.getInteger("count"));
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
            Long mainGoods = null;
            for (DynamicObject entry : entryentitys) {
                // goods.id is read before the primary check, but only primary rows whose goods are
                // in the map are tested.
                mainGoods = entry.getLong("goods.id");
                if (entry.getBoolean("isprimary") && mainGoods != null && goodsmap.get(mainGoods) != null) {
                    int count = goodsmap.get(mainGoods).intValue();
                    // Six is allowed and seven is not: with the 7 above, the bill gets an error.
                    if (count > 6) {
                        String error = ResManager.loadKDString("操作失败，一个主商品最多可设置6种套餐组合，请调整后重试。",
                            "EntPackageSelectionMainGoodsValidator_0", "scm-ent-opplugin");
                        // A bill with several over-limit primary rows gets one message per row.
                        addErrorMessage(extendedDataEntity, error);
                    }
                }
            }
        }
    }
}
