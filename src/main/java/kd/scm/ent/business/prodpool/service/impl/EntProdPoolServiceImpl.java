/*
 * Maps ent_prodpool records to EntProdPool snapshots and checks pools for overlapping sale scopes.
 * getProdPoolsByFilters loads records with SELECTORS and converts each one through getPmmProdPool,
 * and addEntPoolRegionInfo fills region lists for saved pools that lack them. Both check methods
 * compare pools pairwise through conflicts, which needs the same product plus overlapping price
 * period, org scope and region scope. A check stops at the first conflict and reports only that
 * pool's goods number.
 */
package kd.scm.ent.business.prodpool.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolCheckResult;
import kd.scm.ent.business.prodpool.entity.EntProdPoolRegion;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;

public class EntProdPoolServiceImpl implements EntProdPoolService {

    @Override
    public EntProdPool getPmmProdPool(DynamicObject dyn) {
        EntProdPool pool = new EntProdPool();
        pool.setProdPoolId(dyn.getLong("id"));
        // The goods reference id serves both as the product id the conflict check compares and as
        // the goods id.
        long goodsId = dyn.getLong("goods");
        pool.setProductId(goodsId);
        pool.getPmmGoodsInfo().setGoodsId(goodsId);
        DynamicObject goods = dyn.getDynamicObject("goods");
        // Goods and protocol references may be unset, and the goods number and protocol bill
        // number then stay null.
        pool.getPmmGoodsInfo().setGoodsNumber(goods == null ? null : goods.getString("number"));
        pool.setProtocolId(dyn.getLong("protocol"));
        DynamicObject protocol = dyn.getDynamicObject("protocol");
        pool.getProtocolItemInfo().setProtocolBillNo(protocol == null ? null : protocol.getString("billno"));
        pool.setEffectDate(dyn.getDate("priceeffectdate"));
        pool.setInvalidDate(dyn.getDate("priceinvaliddate"));
        pool.setGoodVisible(dyn.getBoolean("isgoodvisible"));
        for (DynamicObject row : dyn.getDynamicObjectCollection("entryentity")) {
            // Rows without an org (id 0) are skipped, so a pool whose rows all lack an org ends
            // with an empty list, which orgScope reads as unlimited.
            if (row.getLong("orgname") != 0) {
                pool.getOrgIdList().add(row.getLong("orgname"));
            }
        }
        pool.setRegionRestriction(dyn.getString("regionrestriction"));
        for (DynamicObject row : dyn.getDynamicObjectCollection("addressentry")) {
            // Address rows with id 0 are skipped the same way, so no region with id 0 enters the
            // list.
            if (row.getLong("address") != 0) {
                EntProdPoolRegion region = new EntProdPoolRegion();
                region.setId(row.getLong("address"));
                pool.getRegions().add(region);
            }
        }
        return pool;
    }

    @Override
    public List<EntProdPool> getProdPoolsByFilters(List<QFilter> filters) {
        // All filters go to a single load call, and each loaded record becomes one snapshot in
        // load order.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("ent_prodpool", SELECTORS, filters.toArray(new QFilter[0]));
        List<EntProdPool> pools = new ArrayList<>(dyns.length);
        for (DynamicObject dyn : dyns) {
            pools.add(getPmmProdPool(dyn));
        }
        return pools;
    }

    @Override
    public EntProdPoolUniqueKey getUniqueKey(EntProdPool prodPool) {
        Long protocolId = prodPool.getProtocolId();
        return new EntProdPoolUniqueKey(prodPool.getProductId(), protocolId == null ? 0L : protocolId);
    }

    @Override
    public boolean matchUniqueKey(EntProdPoolUniqueKey uniqueKey, List<EntProdPoolUniqueKey> uniqueKeys) {
        return uniqueKeys.contains(uniqueKey);
    }

    @Override
    public void addEntPoolRegionInfo(List<EntProdPool> prodPools) {
        Map<Long, List<EntProdPool>> idToPools = new HashMap<>();
        for (EntProdPool pool : prodPools) {
            // Only saved pools (id not 0) with no regions are filled, so regions already read by
            // getPmmProdPool are not added twice. Several snapshots may share one id, so each id
            // maps to a list.
            if (pool.getProdPoolId() != 0 && pool.getRegions().isEmpty()) {
                idToPools.computeIfAbsent(pool.getProdPoolId(), k -> new ArrayList<>()).add(pool);
            }
        }
        // No query runs when no pool needs regions.
        if (idToPools.isEmpty()) {
            return;
        }
        // one row per address row of the pools
        for (DynamicObject row : QueryServiceHelper.query("ent_prodpool", "id,addressentry.address address",
            new QFilter[] {new QFilter("id", "in", idToPools.keySet())})) {
            long addressId = row.getLong("address");
            // Rows without an address id add nothing, so a pool with no stored address keeps an
            // empty region list.
            if (addressId == 0) {
                continue;
            }
            // get cannot return null here because the query filter only returns ids that are keys
            // of the map; each snapshot with the id gets its own region object.
            for (EntProdPool pool : idToPools.get(row.getLong("id"))) {
                EntProdPoolRegion region = new EntProdPoolRegion();
                region.setId(addressId);
                pool.getRegions().add(region);
            }
        }
    }

    @Override
    public EntProdPoolCheckResult check(EntProdPool prodPool, List<EntProdPool> otherProdPools) {
        // The list may hold prodPool itself, because conflicts returns false for the same instance
        // or the same saved id.
        for (EntProdPool other : otherProdPools) {
            if (conflicts(prodPool, other)) {
                // The message names prodPool's goods number, not the goods number of the pool it
                // overlaps.
                return new EntProdPoolCheckResult(false, ResManager.loadKDString(
                    "商品{0}存在价格有效期、可见组织及供货区域重叠的商品池。", "EntProdPoolServiceImpl_0", "scm-ent-opplugin",
                    prodPool.getPmmGoodsInfo().getGoodsNumber()));
            }
        }
        return new EntProdPoolCheckResult(true, null);
    }

    @Override
    public EntProdPoolCheckResult check(List<EntProdPool> prodPools) {
        // Each pool is checked against the whole list, so every pair is compared in both
        // directions and the first failure found is returned.
        for (EntProdPool prodPool : prodPools) {
            EntProdPoolCheckResult result = check(prodPool, prodPools);
            if (!result.isSuccess()) {
                return result;
            }
        }
        return new EntProdPoolCheckResult(true, null);
    }

    /**
     * Two different pools of the same product conflict when their price periods, org scopes and
     * region scopes all overlap.
     */
    private boolean conflicts(EntProdPool a, EntProdPool b) {
        // No conflict for the same instance, for different products, or for two snapshots of one
        // saved pool. Unsaved pools (id 0) are never matched by id, so two new pools of one
        // product can still conflict.
        if (a == b || a.getProductId() != b.getProductId()
            || a.getProdPoolId() != 0 && a.getProdPoolId() == b.getProdPoolId()) {
            return false;
        }
        // Periods overlap when each one starts no later than the other ends. For example, a
        // running from day 1 to day 10 and b from day 10 to day 20 overlap because the shared day
        // counts, while b starting on day 11 would not.
        return notAfter(a.getEffectDate(), b.getInvalidDate()) && notAfter(b.getEffectDate(), a.getInvalidDate())
            && overlaps(orgScope(a), orgScope(b)) && overlaps(regionScope(a), regionScope(b));
    }

    // a missing date leaves the period open
    private static boolean notAfter(Date start, Date end) {
        // Equal instants count as overlapping, because only a strictly later start fails.
        return start == null || end == null || !start.after(end);
    }

    // null stands for all
    private static boolean overlaps(List<Long> a, List<Long> b) {
        // An empty, non-null list shares no element, so it overlaps nothing; two empty lists do
        // not overlap each other either.
        return a == null || b == null || !Collections.disjoint(a, b);
    }

    private static List<Long> orgScope(EntProdPool pool) {
        // A pool that is not marked visible, or has no orgs, is treated as visible to all orgs.
        return pool.isGoodVisible() && !pool.getOrgIdList().isEmpty() ? pool.getOrgIdList() : null;
    }

    private static List<Long> regionScope(EntProdPool pool) {
        // With restriction "1" the region list becomes the scope, so a pool whose regions were
        // never filled overlaps no other pool's regions. Regions must be filled by getPmmProdPool
        // or addEntPoolRegionInfo before the check can see them.
        if (!"1".equals(pool.getRegionRestriction())) {
            return null;
        }
        List<Long> ids = new ArrayList<>(pool.getRegions().size());
        for (EntProdPoolRegion region : pool.getRegions()) {
            ids.add(region.getId());
        }
        return ids;
    }
}
