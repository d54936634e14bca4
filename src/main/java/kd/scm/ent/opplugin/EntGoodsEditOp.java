/*
 * When the operation option holds isSaveFromEdit, this plugin keeps ent_prodpool records in step
 * with the goods being saved. Before the transaction, it creates a pool for each protocol entry of
 * the first entity that has none, links the entry to it, passes the new pools to the pool command
 * service and saves them. After the transaction, it copies the goods header values and the entry_
 * fields of each entry onto its linked pool. It skips pools in SOLD or UNSOLD mall status,
 * rebuilds their address and ladder price rows, and deletes the pools named in the
 * deleteProdPoolIds option. The after step depends on the before step, because it finds each pool
 * through the entry's prodpool_id.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.ent.business.service.impl.EntProdPoolCommandServiceImpl;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

public class EntGoodsEditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 判断商品策略 是否来自产品编辑
        if (this.getOption().containsVariable("isSaveFromEdit")) {
            List<DynamicObject> newProdPoolList = new ArrayList<>();
            // Only the first data entity is handled here, so pools are created for one goods
            // record per operation.
            DynamicObject dynamicObject = dataEntities[0];
            DynamicObjectCollection protocolentry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolentry) {
                // Entries that already point to a pool keep it, and only unlinked entries get a
                // new pool.
                if (null == entry.get("prodpool")) {
                    DynamicObject newProdPoolDyn = CommonUtil.createDefaultDyn("ent_prodpool");
                    // The id is assigned up front so the entry can reference the pool before it
                    // has been saved.
                    long prodPoolId = DBServiceHelper.genGlobalLongId();
                    newProdPoolDyn.set("id", prodPoolId);
                    newProdPoolDyn.set("number",
                        CodeRuleServiceHelper.getNumber("ent_prodpool", newProdPoolDyn, ""));
                    newProdPoolDyn.set("name", dynamicObject.getString("name"));
                    newProdPoolList.add(newProdPoolDyn);
                    // The entry holds the in-memory pool, so after the transaction its prodpool_id
                    // resolves to the generated id.
                    entry.set("prodpool", newProdPoolDyn);
                }
            }
            // 审核商品池
            EntProdPoolCommandServiceImpl prodPoolCommandService = new EntProdPoolCommandServiceImpl();
            // This call is made even when the list is empty, that is, when every entry already had
            // a pool.
            prodPoolCommandService.auditProdPool(newProdPoolList);
            // goods_id is written only when the goods status equals the AUDIT value, and otherwise
            // the new pools carry no goods link.
            if (BillStatusEnum.AUDIT.getVal().equals(dynamicObject.getString("status"))) {
                // 生成商品池的时候，保存商品id
                newProdPoolList.forEach(prodPool -> prodPool.set("goods_id", dynamicObject.getLong("id")));
            }
            // The new pools are saved in this pre-transaction hook, so they exist before the goods
            // operation's own transaction starts.
            SaveServiceHelper.save(newProdPoolList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 判断商品策略 是否来自产品编辑
        if (this.getOption().containsVariable("isSaveFromEdit")) {
            // 产品编辑库发起流程，同步商品池
            updateProdPoolFromProdEdit(e);
            // 从删除界面删除商品池
            deleteProdPoolsFromEditDeleteEntry();
        }
    }

    /**
     * 产品编辑库发起流程，同步商品池
     *
     * @param e
     */
    private void updateProdPoolFromProdEdit(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject prodDyn = dataEntities[0];
        // Entries are keyed by pool id, so if two entries share a pool the later entry wins.
        Map<Long, DynamicObject> prodPoolIdsAndEntryMap = new HashMap<>();
        // 条目中的商品池id
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolentry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolentry) {
                prodPoolIdsAndEntryMap.put(entry.getLong("prodpool_id"), entry);
            }
        }
        // The select list starts with the four header-derived fields that are set on every pool
        // below.
        StringBuilder propertiesSb = new StringBuilder("unit,createorg,auditorg,curr,");
        // The field list comes from the entry collection's own type.
        DataEntityPropertyCollection properties =
            prodDyn.getDynamicObjectCollection("protocolentry").getDynamicObjectType()
                .getProperties();
        List<String> propertyNameList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            // Each entry_ field maps to a pool field by removing the text, for example entry_price
            // becomes price. replace removes every occurrence of entry_, not only the prefix.
            if (property.getName().startsWith("entry_")) {
                String name = property.getName().replace("entry_", "");
                propertiesSb.append(name).append(",");
                propertyNameList.add(name);
            }
        }
        // The sub-entry fields are loaded so the address and price rows can be cleared and rebuilt
        // below.
        propertiesSb.append(
            "entryentity.orgname,priceentry.qtyfrom,priceentry.qtyto," + "priceentry.ladprice,addressentry.address");
        // The id filter limits the load to pools linked from the entries, so the map lookup below
        // finds an entry for each loaded pool.
        QFilter qFilter = new QFilter("id", "in", prodPoolIdsAndEntryMap.keySet());
        // 排除 SOLD、UNSOLD 商城状态的商品池
        qFilter.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ent_prodpool",
            propertiesSb.toString(), new QFilter[] {
                qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 设置固定值字段
            dynamicObject.set("unit", prodDyn.getLong("unit_id"));
            dynamicObject.set("createorg", prodDyn.getLong("createorg_id"));
            dynamicObject.set("auditorg", prodDyn.getLong("createorg_id"));
            dynamicObject.set("curr", prodDyn.getLong("curr_id"));
            // 从商品获取并设置值
            DynamicObject entry = prodPoolIdsAndEntryMap.get(dynamicObject.getLong("id"));
            for (String propertyName : propertyNameList) {
                dynamicObject.set(propertyName, entry.get("entry_" + propertyName));
            }
            // 更新多选收货地
            String entryaddresslist = entry.getString("entrybigaddresslist_tag");
            // A blank tag leaves the pool's existing address rows as they are.
            if (StringUtils.isNotBlank(entryaddresslist)) {
                // The tag is read as a JSON list of ids. Each id goes through String then Long, so
                // both 123 and "123" become 123L.
                List addressIds = SerializationUtils.fromJsonString(entryaddresslist, List.class);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("addressentry");
                // Clearing first means the pool's addresses are replaced, not merged.
                entryentity.clear();
                for (Object addressId : addressIds) {
                    DynamicObject prodPoolEntry = entryentity.addNew();
                    prodPoolEntry.set("address", Long.valueOf(String.valueOf(addressId)));
                }
            }
            // 更新阶梯价
            String entrypricelist = entry.getString("entrypricelist");
            // Ladder rows are rebuilt only for price type B with a non-blank list, and any other
            // type keeps the pool's existing rows.
            if (StringUtils.isNotBlank(entrypricelist) && "B".equals(entry.getString("entry_pricetype"))) {
                List<LadderPriceInfo> ladderPrices =
                    SerializationUtils.fromJsonStringToList(entrypricelist, LadderPriceInfo.class);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("priceentry");
                entryentity.clear();
                for (LadderPriceInfo ladderPrice : ladderPrices) {
                    DynamicObject prodPoolEntry = entryentity.addNew();
                    prodPoolEntry.set("qtyfrom", ladderPrice.getQtyfrom());
                    prodPoolEntry.set("qtyto", ladderPrice.getQtyto());
                    prodPoolEntry.set("ladprice", ladderPrice.getLadprice());
                }
            }
        }
        // All updated pools are saved in one call.
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 从删除界面删除商品池
     */
    private void deleteProdPoolsFromEditDeleteEntry() {
        // The option value is a comma-separated id list, for example "101,102" becomes [101, 102].
        // Spaces or non-numeric parts make Long.valueOf throw NumberFormatException.
        String deleteProdPoolIds = operateOption.getVariableValue("deleteProdPoolIds");
        if (StringUtils.isNotBlank(deleteProdPoolIds)) {
            String[] prodPoolIds = deleteProdPoolIds.split(",");
            List<Long> ids = Arrays.stream(prodPoolIds).map(Long::valueOf).collect(Collectors.toList());
            DeleteServiceHelper.delete("ent_prodpool", new QFilter[] {
                new QFilter("id", "in", ids)});
        }
    }
}
