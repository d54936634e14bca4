/*
 * This batch goods import checks and enriches rows in two passes. The first pass drops rows with
 * no tax rate or category and collects their numbers. One query each then loads level-3 categories
 * and tax rates into maps. The second pass drops rows with no tax-inclusive price or no level-3
 * category, and sets shopprice, price, taxrate, catlongnumber and a default origin. After a
 * successful save that returns data, SOLD pools linked to the imported goods ids are re-published
 * with soldpublish.
 */
package kd.scm.ent.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品信息导入
 */
public class EntProdImportNew extends BatchImportPlugin {

    @Override
    protected void beforeSave(final List<ImportBillData> billdatas, final ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // The lists collect numbers from every surviving row so the lookups below need one query
        // each, not one per row.
        List<String> categoryList = new ArrayList<>(billdatas.size() * 2);
        List<String> taxrateList = new ArrayList<>(billdatas.size() * 2);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            Map<String, Object> taxrate = (Map<String, Object>) data.get("taxrateid");
            // The tax rate is checked before the category, so a row missing both is logged with
            // the tax rate message only.
            if (taxrate == null) {
                String msg = ResManager.loadKDString("税率编码不能为空。", "EntProdImportNew_0", "scm-ent-opplugin");
                logger.log(billdata.getStartIndex(), msg).fail();
                // Removing through the iterator drops the row from billdatas, so it is not saved.
                iterator.remove();
                continue;
            } else {
                taxrateList.add((String) taxrate.get("number"));
            }
            Map<String, Object> category = (Map<String, Object>) data.get("category");
            if (category == null) {
                String msg = ResManager.loadKDString("商品分类不能为空。", "EntProdImportNew_1", "scm-ent-opplugin");
                logger.log(billdata.getStartIndex(), msg).fail();
                iterator.remove();
                continue;
            } else {
                categoryList.add((String) category.get("number"));
            }
        }
        // Only level-3 classes match, so a category at any other level is missing from the map and
        // its row is refused later.
        QFilter categoryNumberFilter =
            new QFilter("number", "in", categoryList).and(new QFilter("level", "=", 3));
        DynamicObjectCollection categoryDyo = QueryServiceHelper.query("mdr_goodsclass", "number,longnumber", categoryNumberFilter.toArray());
        DynamicObjectCollection taxrateDyo =
            QueryServiceHelper.query("bd_taxrate", "number,taxrate", new QFilter[] {
                new QFilter("number", "in", taxrateList)});
        // These maps turn each row's number into a long number or a rate in memory.
        Map<String, String> categoryMap = categoryDyo.stream().collect(
            Collectors.toMap(e -> e.getString("number"), e -> e.getString("longnumber")));
        Map<String, BigDecimal> numberAndTaxRateMap = taxrateDyo.stream().collect(
            Collectors.toMap(e -> e.getString("number"), e -> e.getBigDecimal("taxrate")));
        // The second pass walks only the rows kept by the first pass, so taxrateid and category
        // are present here.
        iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            // 计算不含税价
            Object taxprice = data.get("taxprice");
            // A row without a tax-inclusive price is refused here, since the first pass does not
            // check it.
            if (StringUtils.isBlank(taxprice)) {
                String msg = ResManager.loadKDString("含税单价不能为空。", "EntProdImportNew_3", "scm-ent-opplugin");
                logger.log(billdata.getStartIndex(), msg).fail();
                iterator.remove();
                continue;
            }
            BigDecimal bigtaxprice = new BigDecimal(String.valueOf(taxprice));
            data.put("shopprice", bigtaxprice);
            Map<String, Object> taxrateImport = (Map<String, Object>) data.get("taxrateid");
            // An unknown tax rate number gives null. The row is kept, its price equals the
            // tax-inclusive price, and no taxrate is set.
            BigDecimal taxrate = numberAndTaxRateMap.get(taxrateImport.get("number"));
            // 普通不含税的话，税率传入 对应的税率
            if (null != taxrate) {
                BigDecimal calPrice = CalculateUtils.calPrice(bigtaxprice, taxrate, 2);
                data.put("price", calPrice);
                data.put("taxrate", taxrate);
            } else {
                data.put("price", bigtaxprice);
            }
            Map<String, Object> category = (Map<String, Object>) data.get("category");
            // A category number missing from the level-3 map gives null, and the row is refused
            // below.
            String longnumber = categoryMap.get(category.get("number"));
            if (StringUtils.isNotBlank(longnumber)) {
                data.put("catlongnumber", longnumber);
                // 原产国为空时，设置默认值
                Object origin = data.get("origin");
                // The origin default of 1 is applied only to rows whose category resolved.
                if (StringUtils.isBlank(origin)) {
                    data.put("origin", "1");
                }
            } else {
                String msg = ResManager.loadKDString("商品分类应为三级分类。", "EntProdImportNew_2", "scm-ent-opplugin");
                logger.log(billdata.getStartIndex(), msg).fail();
                // The prices already written to this row are discarded along with it.
                iterator.remove();
            }
        }
    }

    @Override
    protected ApiResult save(final List<ImportBillData> rowdatas, final ImportLogger logger) {
        // The base save runs first, and pools are synced only if it returns data.
        ApiResult result = super.save(rowdatas, logger);
        // A result with null data is returned unchanged and no re-publish is attempted.
        if (null == result.getData()) {
            return result;
        }


        //修改es
        goodsInfoSyncES(result, rowdatas);
        return result;
    }

    private void goodsInfoSyncES(ApiResult result, List<ImportBillData> rowdatas) {
        // Re-runs soldpublish on ent_prodpool pools in SOLD status that are linked to the imported
        // goods.
        if (result.getSuccess()) {
            // 对 SOLD 商城状态的商品池重新执行发布操作
            QFilter qFilter = getSoldProdPoolFilter(rowdatas);
            // Only ids are needed, because the operation below is run by primary key.
            final DynamicObjectCollection prodPools =
                    QueryServiceHelper.query("ent_prodpool", "id", qFilter.toArray());
            final Set<Long> prodPoolIds =
                    prodPools.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            // When no imported goods has a SOLD pool, no operation is run.
            if (!prodPoolIds.isEmpty()) {
                // soldpublish runs with default options, and its result is not checked or merged
                // into the import result.
                OperationServiceHelper.executeOperate("soldpublish", "ent_prodpool", prodPoolIds.toArray(),
                        OperateOption.create());
            }
        }
    }

    /**
     * This method builds a filter for SOLD pools whose goods field is among the imported rows'
     * ids.
     */
    private QFilter getSoldProdPoolFilter(List<ImportBillData> rowdatas) {
        Set<Long> goodsIds = new HashSet<>(rowdatas.size());
        for (ImportBillData importBillData : rowdatas) {
            JSONObject data = importBillData.getData();
            // The id is cast to Long, and null or 0 ids are skipped. For example, ids 5, 0 and
            // null give {5}.
            Long goodsId = (Long) data.get("id");
            if (goodsId != null && goodsId != 0L) {
                goodsIds.add(goodsId);
            }
        }
        QFilter qFilter = new QFilter("goods", "in", goodsIds);
        qFilter.and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        return qFilter;
    }

}
