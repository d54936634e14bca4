/*
 * Checks a save from the goods maintenance page. It runs only when the option carries
 * isSaveFromEdit, and it needs at least one protocolentry row. Each row whose protocol_id is 0
 * becomes an EntProdPool holding the goods id and number, price effect and invalid dates,
 * visibility, org ids and region ids parsed from JSON tag strings, and the region restriction. The
 * STANDARD EntProdPoolService then adds region info to the list and checks it. A failed check puts
 * its message on the entity. Only the first data entity is checked.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodpool.entity.EntGoodsInfo;
import kd.scm.ent.business.prodpool.entity.EntProdPool;
import kd.scm.ent.business.prodpool.entity.EntProdPoolCheckResult;
import kd.scm.ent.business.prodpool.entity.EntProdPoolRegion;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;

/**
 * 商品维护主页面点击保存校验器
 */
public class EntGoodsEditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Only the presence of the variable matters, not its value; saves from elsewhere skip the
        // check.
        if (!this.getOption().containsVariable("isSaveFromEdit")) {
            return;
        }
        ExtendedDataEntity extendedDataEntity = this.dataEntities[0];
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("protocolentry");
        List<EntProdPool> entProdPools = new ArrayList<>();
        // A null or empty entry collection fails at once, with no pool check.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("请至少维护一行价格及可供货区域。", "EntGoodsEditValidator_0", "scm-ent-opplugin"));
            return;
        }
        for (DynamicObject entry : dynamicObjectCollection) {
            // Rows with a non-zero protocol_id are left out of the list passed to the check.
            if (entry.getLong("protocol_id") == 0L) {
                EntProdPool entProdPool = new EntProdPool();
                entProdPool.setProdPoolId(entry.getLong("prodpool_id"));
                entProdPool.setProductId(dynamicObject.getLong("id"));
                EntGoodsInfo entGoodsInfo = new EntGoodsInfo();
                entGoodsInfo.setGoodsId(dynamicObject.getLong("id"));
                entGoodsInfo.setGoodsNumber(dynamicObject.getString("number"));
                entProdPool.setPmmGoodsInfo(entGoodsInfo);
                entProdPool.setEffectDate(entry.getDate("entry_priceeffectdate"));
                entProdPool.setInvalidDate(entry.getDate("entry_priceinvaliddate"));
                entProdPool.setGoodVisible(entry.getBoolean("entry_isgoodvisible"));
                String entryorgnamelist = entry.getString("entrybigorgnamelist_tag");
                if (StringUtils.isNotBlank(entryorgnamelist)) {
                    // The tag holds a JSON array. Each element goes through String.valueOf and
                    // then Long.valueOf, so numbers and numeric strings both work: ["101", 102]
                    // gives 101 and 102. A non-numeric element throws NumberFormatException.
                    List orgIds = SerializationUtils.fromJsonString(entryorgnamelist, List.class);
                    for (Object orgId : orgIds) {
                        entProdPool.getOrgIdList().add(Long.valueOf(String.valueOf(orgId)));
                    }
                }
                String entryaddresslist = entry.getString("entrybigaddresslist_tag");
                if (StringUtils.isNotBlank(entryaddresslist)) {
                    // A blank tag leaves the region list empty; otherwise each address id becomes
                    // a region with only its id set.
                    List addressIds = SerializationUtils.fromJsonString(entryaddresslist, List.class);
                    for (Object addressId : addressIds) {
                        EntProdPoolRegion entProdPoolRegion = new EntProdPoolRegion();
                        entProdPoolRegion.setId(Long.valueOf(String.valueOf(addressId)));
                        entProdPool.getRegions().add(entProdPoolRegion);
                    }
                }
                entProdPools.add(entProdPool);
                // Set after the add, but the list holds the same object, so the restriction still
                // reaches the check.
                entProdPool.setRegionRestriction(entry.getString("entry_regionrestriction"));
            }
        }
        EntProdPoolService entProdPoolService = EntBusinessServiceFactory.getServiceThrowable(EntProdPoolService.class,
            "STANDARD");
        // Region info is added to the same list before check runs on it.
        entProdPoolService.addEntPoolRegionInfo(entProdPools);
        // The check is still called with an empty list when every row has a protocol id.
        EntProdPoolCheckResult check = entProdPoolService.check(entProdPools);
        if (!check.isSuccess()) {
            this.addErrorMessage(extendedDataEntity, check.getErrorMsg());
        }
    }
}
