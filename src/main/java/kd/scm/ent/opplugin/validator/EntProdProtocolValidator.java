/*
 * Validates product audit bills before the operation runs. Bills are split by business type into
 * listing (UPLOAD) and delisting (DOWNLOAD) groups, each turned into audit entities by the audit
 * service and checked against product pool rows and other unfinished audit bills. Pool rows and
 * bills found by a query are indexed by the pool unique key, so each line of the validated bills
 * can be matched with one map lookup. Conflicts on a line are added as errors on the owning data
 * entity. An empty goods set, or a conflict among the candidate pools being listed, instead throws
 * KDBizException and stops the whole batch.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolCheckResult;
import kd.scm.ent.business.prodpool.entity.EntProdPoolUniqueKey;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditItemEntity;
import kd.scm.ent.business.prodrequest.enums.EntBizTypeEnum;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品审核协议校验器
 */
public class EntProdProtocolValidator extends AbstractValidator {
    @Override
    public void validate() {
        EntProdAuditService pmmProdAuditService =
                EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
        // Both lists are sized to the full batch because either group may hold every bill.
        List<DynamicObject> uploadProdAuditDyns = new ArrayList<>(dataEntities.length);
        List<DynamicObject> downloadProdAuditDyns = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A bill whose biztype matches neither value is added to neither list, so it is not
            // checked here.
            if (EntBizTypeEnum.UPLOAD.getVal().equals(dynamicObject.getString("biztype"))) {
                uploadProdAuditDyns.add(dynamicObject);
            }
            if (EntBizTypeEnum.DOWNLOAD.getVal().equals(dynamicObject.getString("biztype"))) {
                downloadProdAuditDyns.add(dynamicObject);
            }
        }

        // 校验上架
        if (!uploadProdAuditDyns.isEmpty()) {
            // 上架
            List<EntProdAuditEntity> uploadProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByDyns(uploadProdAuditDyns);
            // checkUpload can throw, and then the delisting checks below never run for this batch.
            checkUpload(uploadProdAuditEntityList);
        }

        // 校验下架
        if (!downloadProdAuditDyns.isEmpty()) {
            // 下架
            List<EntProdAuditEntity> downloadProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByDyns(downloadProdAuditDyns);
            checkDownload(downloadProdAuditEntityList);
        }
    }

    /**
     * Applies two rules to the lines of delisting bills: the goods must not already be in a
     * delisted pool state, and no other unfinished delisting bill may hold the same key.
     */
    private void checkDownload(List<EntProdAuditEntity> downloadProdAuditEntityList) {
        Set<Long> goodsIdSet = new HashSet<>(downloadProdAuditEntityList.size());
        // The capacity is four times the bill count, so 3 bills give an initial capacity of 12.
        Map<Long, EntProdAuditEntity> prodAuditId2EntityMap = new HashMap<>(downloadProdAuditEntityList.size() << 2);
        for (EntProdAuditEntity prodAuditEntity : downloadProdAuditEntityList) {
            prodAuditId2EntityMap.put(prodAuditEntity.getId(), prodAuditEntity);
            for (EntProdAuditItemEntity prodAuditItemEntity : prodAuditEntity.getPmmProdAuditItemEntityList()) {
                long goodsId = prodAuditItemEntity.getGoodsId();
                // Zero goods ids are left out of the query set and do not count toward the
                // one-line minimum below.
                if (goodsId != 0) {
                    goodsIdSet.add(goodsId);
                }
            }
        }

        // The check covers all delisting bills together, so a batch with no nonzero goods id on
        // any line is rejected as a whole rather than per bill.
        if (goodsIdSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少录入一行商品。", "EntProdProtocolValidator_1", "scm-ent-opplugin"));
        }

        // 1.下架检查：已下架的商品不能重复下架
        QFilter prodPoolFilter = new QFilter("goods", "in", goodsIdSet)
                .and("mallstatus", "not in", Arrays.asList(
                        new String[]{MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()}));
        // The map holds only pool rows for these goods whose mall status is neither SOLD nor
        // UNSOLD. Any key that matches one of these rows produces the already-delisted error.
        Map<EntProdPoolUniqueKey, EntProdPool> uniqueKey2ProdPoolEntityMap = getUniqueKey2ProdPoolEntityMap(prodPoolFilter);

        // 2.如果存在未完成的下架单则不能重复下架
        QFilter prodAuditFilter = new QFilter("entryentity.goods", "in", goodsIdSet)
                .and("id", "not in", prodAuditId2EntityMap.keySet())
                .and("biztype", "=", EntBizTypeEnum.DOWNLOAD.getVal())
                .and(new QFilter("cfmstatus", "=", "A").or("billstatus", "=", "A"));

        EntProdAuditService prodAuditService = EntBusinessServiceFactory
                .getServiceThrowable(EntProdAuditService.class, "STANDARD");
        // The query excludes the bills under validation by id, so a bill never conflicts with
        // itself. It matches bills whose cfmstatus or billstatus is A.
        Map<EntProdPoolUniqueKey, EntProdAuditEntity> uniqueKey2ProdAuditEntityMap = uniqueKey2ProdAuditEntityMap(prodAuditFilter, prodAuditService);

        // This loop runs over every data entity, including listing bills. Those are not in the
        // delisting id map, so the lookup returns null and they are skipped.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject prodAuditDyn = extendedDataEntity.getDataEntity();
            EntProdAuditEntity prodAuditEntity = prodAuditId2EntityMap.get(prodAuditDyn.getLong("id"));
            if (prodAuditEntity != null) {
                for (EntProdAuditItemEntity prodAuditItemEntity : prodAuditEntity.getPmmProdAuditItemEntityList()) {
                    // The key is built from the audit line, which is how it can match pool keys
                    // and keys from other bills.
                    EntProdPoolUniqueKey uniqueKey = prodAuditService.getUniqueKey(prodAuditItemEntity);
                    // 校验规则1
                    EntProdPool pmmProdPool = uniqueKey2ProdPoolEntityMap.get(uniqueKey);
                    if (pmmProdPool != null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已下架。", "EntProdProtocolValidator_2", "scm-ent-opplugin",
                                pmmProdPool.getPmmGoodsInfo().getGoodsNumber()));
                    }

                    // 校验规则2
                    EntProdAuditEntity otherPmmProdAuditEntity = uniqueKey2ProdAuditEntityMap.get(uniqueKey);
                    // Rule 2 is checked on its own, so one line can report both errors.
                    if (otherPmmProdAuditEntity != null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}正在下架申请中，关联下架申请单：{1}。", "EntProdProtocolValidator_3", "scm-ent-opplugin",
                                prodAuditItemEntity.getGoodsNumber(), otherPmmProdAuditEntity.getBillNo()));
                    }
                }
            }
        }
    }

    /**
     * Loads the pool rows matching the filter and keys each one by the pool service's unique key.
     * When two rows share a key, the later one in the list replaces the earlier.
     */
    private Map<EntProdPoolUniqueKey, EntProdPool> getUniqueKey2ProdPoolEntityMap(QFilter prodPoolFilter) {
        EntProdPoolService pmmProdPoolService =
                EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class, "STANDARD");
        List<EntProdPool> prodPools = pmmProdPoolService.getProdPoolsByFilters(Collections.singletonList(prodPoolFilter));
        Map<EntProdPoolUniqueKey, EntProdPool> uniqueKey2ProdPoolEntityMap = new HashMap<>(prodPools.size());
        for (EntProdPool pmmProdPool : prodPools) {
            uniqueKey2ProdPoolEntityMap.put(pmmProdPoolService.getUniqueKey(pmmProdPool), pmmProdPool);
        }
        return uniqueKey2ProdPoolEntityMap;
    }

    /**
     * Checks the lines of listing bills in three phases. First the candidate pools are checked
     * against each other. Then existing pools that hold a protocol are checked. Finally each
     * candidate is checked against other existing pools and against pools that other unfinished
     * listing bills would create.
     */
    private void checkUpload(List<EntProdAuditEntity> uploadProdAuditEntityList) {
        // The map is keyed by goods id, so a repeated goods keeps only its last line. Only the key
        // set is used afterwards.
        Map<Long, EntProdAuditItemEntity> prodIds2ProdAuditItemMap = new HashMap<>(uploadProdAuditEntityList.size() << 2);
        Map<Long, EntProdAuditEntity> prodAuditId2EntityMap = new HashMap<>(uploadProdAuditEntityList.size() << 2);
        for (EntProdAuditEntity entProdAuditEntity : uploadProdAuditEntityList) {
            prodAuditId2EntityMap.put(entProdAuditEntity.getId(), entProdAuditEntity);
            for (EntProdAuditItemEntity pmmProdAuditItemEntity : entProdAuditEntity.getPmmProdAuditItemEntityList()) {
                if (pmmProdAuditItemEntity.getGoodsId() != 0) {
                    prodIds2ProdAuditItemMap.put(pmmProdAuditItemEntity.getGoodsId(), pmmProdAuditItemEntity);
                }
            }
        }

        if (prodIds2ProdAuditItemMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请至少录入一行商品。", "EntProdProtocolValidator_1", "scm-ent-opplugin"));
        }

        EntProdAuditService prodAuditService =
                EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
        // These are the pool rows the listing bills would create or update, keyed by unique key.
        Map<EntProdPoolUniqueKey, EntProdPool> candidateUpsertProdPoolMap = prodAuditService.getCandidateUpsertProdPools(uploadProdAuditEntityList);
        EntProdPoolService entProdPoolService =
                EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class, "STANDARD");
        // 候选商品池之间互相校验
        List<EntProdPool> candidateUpsertProdPools = new ArrayList<>(candidateUpsertProdPoolMap.values());
        // Region info is attached before check is called on these pools.
        entProdPoolService.addEntPoolRegionInfo(candidateUpsertProdPools);
        StringBuilder errorMsgBuilder = new StringBuilder();
        // This set holds the product ids already reported, so each product gives at most one check
        // message across all three phases.
        Set<Long> invalidGoodsIdSet = new HashSet<>(candidateUpsertProdPools.size());
        for (EntProdPool prodPool : candidateUpsertProdPools) {
            // Each candidate is checked against the whole candidate list, and that list contains
            // the candidate itself.
            EntProdPoolCheckResult checkResult = entProdPoolService.check(prodPool, candidateUpsertProdPools);
            if (!checkResult.isSuccess()) {
                if (invalidGoodsIdSet.add(prodPool.getProductId())) {
                    errorMsgBuilder.append(checkResult.getErrorMsg()).append(System.lineSeparator());
                }
            }
        }
        // Any conflict among the candidates aborts the batch with all messages joined, one per
        // line, before the database queries below.
        if (errorMsgBuilder.length() > 0) {
            throw new KDBizException(errorMsgBuilder.toString());
        }

        // 1.上架检查：已上架且有关联协议的商品不可重复上架
        QFilter prodPoolFilter = new QFilter("goods", "in", prodIds2ProdAuditItemMap.keySet());
        // The pool query keeps rows for these goods that have no protocol, or that have a protocol
        // together with the mall and sale status conditions built below.
        QFilter noProtocolQFilter = new QFilter("protocol", "=", 0L);
        QFilter protocolQFilter = new QFilter("protocol", "!=", 0L);
        protocolQFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal())
                .or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()))
                .and("salestatus", "in", new String[]{"A", "C"});

        prodPoolFilter.and(noProtocolQFilter.or(protocolQFilter));
        Map<EntProdPoolUniqueKey, EntProdPool> uniqueKey2ProdPoolEntityMap = getUniqueKey2ProdPoolEntityMap(prodPoolFilter);

        // 2.如果存在未完成的上架单则不能重复上架
        QFilter prodAuditFilter = new QFilter("entryentity.goods", "in", prodIds2ProdAuditItemMap.keySet())
                .and("id", "not in", prodAuditId2EntityMap.keySet())
                .and("biztype", "=", EntBizTypeEnum.UPLOAD.getVal())
                .and(new QFilter("cfmstatus", "=", "A").or("billstatus", "=", "A"));
        // The query excludes the bills under validation by id and finds unfinished listing bills
        // for the same goods, meaning cfmstatus or billstatus is A.
        Map<EntProdPoolUniqueKey, EntProdAuditEntity> uniqueKey2ProdAuditEntityMap = uniqueKey2ProdAuditEntityMap(prodAuditFilter, prodAuditService);
        // These are the pools that the unfinished listing bills found above would create, used for
        // the final comparison in phase 3.
        Map<EntProdPoolUniqueKey, EntProdPool> uploadingProdPoolMap = prodAuditService.getCandidateUpsertProdPools(new ArrayList<>(uniqueKey2ProdAuditEntityMap.values()));
        List<EntProdPool> uploadingProdPools = new ArrayList<>(uploadingProdPoolMap.values());
        entProdPoolService.addEntPoolRegionInfo(uploadingProdPools);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject prodAuditDyn = extendedDataEntity.getDataEntity();
            EntProdAuditEntity entProdAuditEntity = prodAuditId2EntityMap.get(prodAuditDyn.getLong("id"));
            if (entProdAuditEntity != null) {
                for (EntProdAuditItemEntity entProdAuditItemEntity : entProdAuditEntity.getPmmProdAuditItemEntityList()) {
                    EntProdPoolUniqueKey uniqueKey = prodAuditService.getUniqueKey(entProdAuditItemEntity);
                    // 校验规则1
                    EntProdPool conflictProdPool = uniqueKey2ProdPoolEntityMap.remove(uniqueKey);
                    // Only rows with a nonzero protocol id are reported. Rows without a protocol
                    // are still removed from the map, so they are left out of phase 3.
                    if (conflictProdPool != null && conflictProdPool.getProtocolId() != null && conflictProdPool.getProtocolId() != 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已上架，关联协议{1}。", "EntProdProtocolValidator_4", "scm-ent-opplugin",
                                conflictProdPool.getPmmGoodsInfo().getGoodsNumber(), conflictProdPool.getProtocolItemInfo().getProtocolBillNo()));
                    }
                }
            }
        }

        // 3.与其他商品池及上架中的商品池校验
        List<EntProdPool> otherEntryProdPools = new ArrayList<>(uniqueKey2ProdPoolEntityMap.values());
        entProdPoolService.addEntPoolRegionInfo(otherEntryProdPools);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject prodAuditDyn = extendedDataEntity.getDataEntity();
            EntProdAuditEntity pmmProdAuditEntity = prodAuditId2EntityMap.get(prodAuditDyn.getLong("id"));
            if (pmmProdAuditEntity != null) {
                for (EntProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                    EntProdPoolUniqueKey uniqueKey = prodAuditService.getUniqueKey(pmmProdAuditItemEntity);
                    // A line's key may be missing from the candidate map. In that case only rule 2
                    // applies to the line.
                    EntProdPool prodPool = candidateUpsertProdPoolMap.get(uniqueKey);
                    if (prodPool != null) {
                        // 与其他商品池校验
                        EntProdPoolCheckResult checkResult = entProdPoolService.check(prodPool, otherEntryProdPools);
                        if (!checkResult.isSuccess()) {
                            if (invalidGoodsIdSet.add(prodPool.getProductId())) {
                                this.addErrorMessage(extendedDataEntity, checkResult.getErrorMsg());
                            }
                        }
                    }

                    // 校验规则2
                    EntProdAuditEntity conflictEntProdAuditEntity = uniqueKey2ProdAuditEntityMap.get(uniqueKey);
                    // When another unfinished listing bill holds this key, that conflict is
                    // reported and the comparison with pools being listed is skipped, because of
                    // the else branch.
                    if (conflictEntProdAuditEntity != null) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("商品{0}正在上架申请中，关联上架申请单：{1}。", "EntProdProtocolValidator_5", "scm-ent-opplugin",
                                        pmmProdAuditItemEntity.getGoodsNumber(), conflictEntProdAuditEntity.getBillNo()));
                    } else if (prodPool != null) {
                        // 与上架中的商品池校验
                        EntProdPoolCheckResult checkResult = entProdPoolService.check(prodPool, uploadingProdPools);
                        if (!checkResult.isSuccess()) {
                            if (invalidGoodsIdSet.add(prodPool.getProductId())) {
                                this.addErrorMessage(extendedDataEntity, checkResult.getErrorMsg());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the bills matching the filter and maps the key of every line to its bill. A bill with
     * three lines is stored under three keys, and when two bills share a key the one loaded later
     * replaces the earlier.
     */
    private Map<EntProdPoolUniqueKey, EntProdAuditEntity> uniqueKey2ProdAuditEntityMap(QFilter prodAuditFilter, EntProdAuditService pmmProdAuditService) {
        List<EntProdAuditEntity> pmmProdAuditEntityList = pmmProdAuditService.getPmmProdAuditEntityListByFilters(Collections.singletonList(prodAuditFilter));
        // The capacity is four times the bill count, not the line count, so the map may grow while
        // the loop fills it.
        Map<EntProdPoolUniqueKey, EntProdAuditEntity> uniqueKey2ProdAuditEntityMap = new HashMap<>(pmmProdAuditEntityList.size() << 2);
        for (EntProdAuditEntity pmmProdAuditEntity : pmmProdAuditEntityList) {
            for (EntProdAuditItemEntity pmmProdAuditItemEntity : pmmProdAuditEntity.getPmmProdAuditItemEntityList()) {
                uniqueKey2ProdAuditEntityMap.put(pmmProdAuditService.getUniqueKey(pmmProdAuditItemEntity), pmmProdAuditEntity);
            }
        }
        return uniqueKey2ProdAuditEntityMap;
    }
}
