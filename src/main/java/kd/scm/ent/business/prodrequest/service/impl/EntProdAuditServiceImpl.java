/*
 * Turns ent_prodrequest bills into snapshots and writes ent_prodpool records from them. All three
 * pool methods start from uploadItems, the goods rows of upload bills, and from loadStoredPools.
 * loadStoredPools loads pools by goods id and keeps those whose goods and protocol key matches an
 * item. getCandidateUpsertProdPools builds in-memory pools for conflict checks without saving.
 * updateProdPoolBySaveProdAudit applies the same items to stored or new records and saves them in
 * one call, and updateProdPoolByDeleteProdAudit deletes matched pools that are neither in status C
 * nor SOLD. Each method reloads the stored pools from the database.
 */
package kd.scm.ent.business.prodrequest.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;
import kd.scm.ent.business.prodrequest.enums.EntBizTypeEnum;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

public class EntProdAuditServiceImpl implements EntProdAuditService {

    @Override
    public List<EntProdAuditEntity> getPmmProdAuditEntityListByDyns(List<DynamicObject> prodAuditDyns) {
        List<EntProdAuditEntity> result = new ArrayList<>(prodAuditDyns.size());
        for (DynamicObject bill : prodAuditDyns) {
            EntProdAuditEntity audit = new EntProdAuditEntity();
            audit.setId(bill.getLong("id"));
            audit.setBillNo(bill.getString("billno"));
            audit.setBizType(bill.getString("biztype"));
            // Every row becomes an item, even a row without goods; such items are dropped later by
            // uploadItems.
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                EntProdAuditItemEntity item = new EntProdAuditItemEntity();
                DynamicObject goods = row.getDynamicObject("goods");
                item.setGoodsId(row.getLong("goods"));
                // Number and name are read only when the goods object is present; otherwise they
                // stay null.
                if (goods != null) {
                    item.setGoodsNumber(goods.getString("number"));
                    item.setGoodsName(goods.getString("name"));
                }
                item.setProtocolId(row.getLong("protocol"));
                item.setTaxPrice(row.getBigDecimal("taxprice"));
                item.setPrice(row.getBigDecimal("price"));
                item.setShopPrice(row.getBigDecimal("shopprice"));
                item.setPriceEffectDate(row.getDate("priceeffectdate"));
                item.setPriceInvalidDate(row.getDate("priceinvaliddate"));
                item.setPriceType(row.getString("pricetype"));
                // Ladder rows are copied in order, and each one becomes a priceentry row when the
                // pool is saved.
                for (DynamicObject ladder : row.getDynamicObjectCollection("subentryentity")) {
                    LadderPriceInfo ladderPrice = new LadderPriceInfo();
                    ladderPrice.setQtyfrom(ladder.getBigDecimal("qtyfrom"));
                    ladderPrice.setQtyto(ladder.getBigDecimal("qtyto"));
                    ladderPrice.setLadprice(ladder.getBigDecimal("ladprice"));
                    item.getLadderPrices().add(ladderPrice);
                }
                audit.getPmmProdAuditItemEntityList().add(item);
            }
            result.add(audit);
        }
        return result;
    }

    @Override
    public List<EntProdAuditEntity> getPmmProdAuditEntityListByFilters(List<QFilter> filters) {
        // Loads the bills with the fields the conversion reads, then reuses
        // getPmmProdAuditEntityListByDyns so both entry points build the same snapshots.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ent_prodrequest",
            "id,billno,biztype,entryentity.goods,entryentity.goods.number,entryentity.goods.name,entryentity.protocol,"
                + "entryentity.taxprice,entryentity.price,entryentity.shopprice,entryentity.priceeffectdate,"
                + "entryentity.priceinvaliddate,entryentity.pricetype,entryentity.subentryentity",
            filters.toArray(new QFilter[0]));
        return getPmmProdAuditEntityListByDyns(Arrays.asList(bills));
    }

    @Override
    public EntProdPoolUniqueKey getUniqueKey(EntProdAuditItemEntity item) {
        return new EntProdPoolUniqueKey(item.getGoodsId(), item.getProtocolId());
    }

    @Override
    public Map<EntProdPoolUniqueKey, EntProdPool> getCandidateUpsertProdPools(List<EntProdAuditEntity> prodAudits) {
        // Throws KDBizException before any work if the factory has no implementation registered
        // for the STANDARD scene.
        EntProdPoolService poolService = EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class, "STANDARD");
        // A key missing from this map means the item would create a new pool.
        Map<EntProdPoolUniqueKey, DynamicObject> storedPools = storedPoolsByKey(prodAudits);
        Map<EntProdPoolUniqueKey, EntProdPool> candidates = new LinkedHashMap<>();
        // Items are visited in bill and row order; when several items share a key, the later item
        // replaces the earlier in the map, just as the save path keeps the last item's values.
        for (EntProdAuditItemEntity item : uploadItems(prodAudits)) {
            EntProdPoolUniqueKey key = getUniqueKey(item);
            DynamicObject stored = storedPools.get(key);
            EntProdPool pool;
            if (stored != null) {
                // A stored pool keeps its id, orgs, visibility and regions, so conflicts treats it
                // and its stored record as one pool.
                pool = poolService.getPmmProdPool(stored);
            } else {
                // A new pool has id 0, no visibility flag and no region restriction, so it is
                // unlimited in org and region scope. It therefore conflicts with any pool of the
                // same product whose period overlaps.
                pool = new EntProdPool();
                pool.setProductId(item.getGoodsId());
                pool.getPmmGoodsInfo().setGoodsId(item.getGoodsId());
                pool.setProtocolId(item.getProtocolId());
            }
            // The number feeds the conflict message and the dates feed the period test; the pool's
            // other fields stay as stored.
            pool.getPmmGoodsInfo().setGoodsNumber(item.getGoodsNumber());
            pool.setEffectDate(item.getPriceEffectDate());
            pool.setInvalidDate(item.getPriceInvalidDate());
            candidates.put(key, pool);
        }
        return candidates;
    }

    @Override
    public void updateProdPoolBySaveProdAudit(List<EntProdAuditEntity> prodAudits) {
        Map<EntProdPoolUniqueKey, DynamicObject> storedPools = storedPoolsByKey(prodAudits);
        Map<EntProdPoolUniqueKey, DynamicObject> toSave = new LinkedHashMap<>();
        for (EntProdAuditItemEntity item : uploadItems(prodAudits)) {
            EntProdPoolUniqueKey key = getUniqueKey(item);
            // An earlier item with the same key already produced this record in the batch; reusing
            // it keeps one record per key, so a new pool is not created twice.
            DynamicObject pool = toSave.get(key);
            if (pool == null) {
                pool = storedPools.get(key);
            }
            if (pool == null) {
                // A new record gets its number from the coding rule; its status A, name, goods and
                // protocol are set only on creation and are not overwritten on stored pools.
                pool = BusinessDataServiceHelper.newDynamicObject("ent_prodpool");
                pool.set("number", CodeRuleServiceHelper.getNumber("ent_prodpool", pool, ""));
                pool.set("name", item.getGoodsName());
                pool.set("status", "A");
                pool.set("goods", item.getGoodsId());
                pool.set("protocol", item.getProtocolId());
            }
            // Prices, period and price type are overwritten for every item, so when keys repeat
            // the last item's values are saved.
            pool.set("taxprice", item.getTaxPrice());
            pool.set("price", item.getPrice());
            pool.set("shopprice", item.getShopPrice());
            pool.set("priceeffectdate", item.getPriceEffectDate());
            pool.set("priceinvaliddate", item.getPriceInvalidDate());
            pool.set("pricetype", item.getPriceType());
            DynamicObjectCollection priceRows = pool.getDynamicObjectCollection("priceentry");
            // Clearing first makes the ladder rows an exact copy of the item's; without it,
            // repeated saves would pile up rows.
            priceRows.clear();
            for (LadderPriceInfo ladder : item.getLadderPrices()) {
                DynamicObject priceRow = priceRows.addNew();
                priceRow.set("qtyfrom", ladder.getQtyfrom());
                priceRow.set("qtyto", ladder.getQtyto());
                priceRow.set("ladprice", ladder.getLadprice());
            }
            toSave.put(key, pool);
        }
        if (!toSave.isEmpty()) {
            // One save call covers all records, in first-seen key order kept by the LinkedHashMap.
            SaveServiceHelper.save(toSave.values().toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void updateProdPoolByDeleteProdAudit(List<EntProdAuditEntity> prodAudits) {
        List<Long> poolIds = new ArrayList<>();
        for (DynamicObject pool : loadStoredPools(prodAudits)) {
            // Matched pools in status C, or whose mall status equals SOLD's value, are kept; all
            // the others are deleted together by id.
            if (!"C".equals(pool.getString("status"))
                && !MallStatusEnum.SOLD.getVal().equals(pool.getString("mallstatus"))) {
                poolIds.add(pool.getLong("id"));
            }
        }
        if (!poolIds.isEmpty()) {
            DeleteServiceHelper.delete("ent_prodpool", new QFilter[] {new QFilter("id", "in", poolIds)});
        }
    }

    /** Items of the upload bills that name a goods. */
    private static List<EntProdAuditItemEntity> uploadItems(List<EntProdAuditEntity> prodAudits) {
        List<EntProdAuditItemEntity> items = new ArrayList<>();
        for (EntProdAuditEntity audit : prodAudits) {
            // Only bills whose biztype equals the upload code contribute, and their rows with
            // goods id 0 are skipped.
            if (EntBizTypeEnum.UPLOAD.getVal().equals(audit.getBizType())) {
                for (EntProdAuditItemEntity item : audit.getPmmProdAuditItemEntityList()) {
                    if (item.getGoodsId() != 0) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /** Stored pools of the upload items' goods whose unique key is one of the items' keys. */
    private List<DynamicObject> loadStoredPools(List<EntProdAuditEntity> prodAudits) {
        // The query can filter only by goods, so the exact keys filter after loading. For example,
        // item (5, 7) loads every pool of goods 5 but keeps only those with protocol 7.
        Set<EntProdPoolUniqueKey> keys = new HashSet<>();
        Set<Long> goodsIds = new HashSet<>();
        for (EntProdAuditItemEntity item : uploadItems(prodAudits)) {
            keys.add(getUniqueKey(item));
            goodsIds.add(item.getGoodsId());
        }
        List<DynamicObject> pools = new ArrayList<>();
        // With no upload items, no query runs and the list is empty.
        if (goodsIds.isEmpty()) {
            return pools;
        }
        for (DynamicObject pool : BusinessDataServiceHelper.load("ent_prodpool", EntProdPoolService.SELECTORS,
            new QFilter[] {new QFilter("goods", "in", goodsIds)})) {
            if (keys.contains(keyOf(pool))) {
                pools.add(pool);
            }
        }
        return pools;
    }

    /** The stored pools by unique key; of two pools with one key the later wins. */
    private Map<EntProdPoolUniqueKey, DynamicObject> storedPoolsByKey(List<EntProdAuditEntity> prodAudits) {
        Map<EntProdPoolUniqueKey, DynamicObject> pools = new HashMap<>();
        for (DynamicObject pool : loadStoredPools(prodAudits)) {
            // A later record overwrites an earlier one with the same key, so only one stored pool
            // per key is updated or offered as a candidate.
            pools.put(keyOf(pool), pool);
        }
        return pools;
    }

    private static EntProdPoolUniqueKey keyOf(DynamicObject pool) {
        // Must build keys equal to getUniqueKey of the items, so goods and protocol ids here are
        // compared field for field with the item's ids.
        return new EntProdPoolUniqueKey(pool.getLong("goods"), pool.getLong("protocol"));
    }
}
