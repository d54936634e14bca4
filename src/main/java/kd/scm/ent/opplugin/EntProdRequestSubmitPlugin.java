/*
 * Handles submitting product request bills. Before the transaction, on the "submit" key, it sets
 * each bill's cfmstatus to "A" and empties the sub-entries of rows priced with pricetype "A". At
 * transaction end it updates the product pool through EntProdAuditService, collects bill entries
 * whose goods have status "A", and copies their taxprice, price and shopprice onto the matching
 * ent_prodmanage records, which it saves through the platform save operation. After the
 * transaction it triggers the pmm_prodaudit workflow for each bill, again only for "submit".
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.ent.opplugin.validator.EntProdProtocolValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestBarcodeValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestSubmitValidator;

/**
 * @Desc:商品申请单提交
 */
public class EntProdRequestSubmitPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] objs = e.getDataEntities();
        // An empty batch leaves nothing to reset.
        if (objs.length == 0) {
            return;
        }
        // Other operation keys routed to this plugin leave the bills unchanged.
        if ("submit".equalsIgnoreCase(key)) {
            for (DynamicObject obj : objs) {
                obj.set("cfmstatus", "A");
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entrys) {
                    // Only rows with pricetype "A" lose their sub-entries; rows of any other price
                    // type keep them as entered.
                    if ("A".equals(row.getString("pricetype"))) {
                        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
                        subentryentity.clear();
                        // The cleared collection is set back on the row so the emptied state is
                        // what gets written.
                        row.set("subentryentity", subentryentity);
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> prodAuditDyns = new ArrayList<>(dynamicObjects.length);
        prodAuditDyns.addAll(Arrays.asList(dynamicObjects));
        EntProdAuditService entProdAuditService = EntBusinessServiceFactory.getServiceThrowable(EntProdAuditService.class, "STANDARD");
        List<EntProdAuditEntity> pmmProdAuditEntityList = entProdAuditService.getPmmProdAuditEntityListByDyns(prodAuditDyns);
        // Runs before the goods prices are copied, so the pool is updated from the bills as
        // submitted.
        entProdAuditService.updateProdPoolBySaveProdAudit(pmmProdAuditEntityList);

        List<Long> ids = new ArrayList<Long>((int) (dynamicObjects.length / 0.75));
        HashMap<Long, DynamicObject> goodsMap = new HashMap<Long, DynamicObject>();
        for (DynamicObject obj : dynamicObjects) {
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // Entries without goods, or whose goods status is not "A", are skipped; the same
                // status is checked again when the goods are loaded.
                if (goods == null || !"A".equals(goods.getString("status"))) {
                    continue;
                }
                // Keyed by goods id, so when several entries, in one bill or across bills, point
                // at the same goods, the last one visited supplies the prices; e.g. entries priced
                // 10 then 12 for goods 5 leave 12.
                goodsMap.put(goods.getLong("id"), entry);
            }
        }
        // All price copying happens inside this call, which only delegates to setProductTaxprice.
        setCfmstatus(ids, goodsMap);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals(operationKey, "submit")) {
            // The workflow starts for each submitted entity, under process key pmm_prodaudit.
            for (DynamicObject bill : e.getDataEntities()) {
                Object id = bill.get("id");
                WorkflowServiceHelper.tryTriggerProcess(id.toString(), "submit", "pmm_prodaudit", null);
            }
        }
    }

    /**
     * 更新报价信息
     */
    public void setCfmstatus(List ids, HashMap<Long, DynamicObject> goodsMap) {
        // Delegates straight to setProductTaxprice with the same map.
        setProductTaxprice(goodsMap);
    }

    /**
     * 更新报价信息
     */
    public void setProductTaxprice(HashMap<Long, DynamicObject> goodsMap) {
        // The status filter is applied at load time too, so goods whose status is no longer "A"
        // are not repriced even if the bill still references them.
        QFilter idFilter = new QFilter("id", "in", goodsMap.keySet());
        QFilter statusFilter = new QFilter("status", "=", "A");
        QFilter[] goodsfilters = new QFilter[]{idFilter.and(statusFilter)};
        String selectors = DynamicObjectUtil.getSelectfields("ent_prodmanage", false);
        // Selects header fields plus the protocolentry entry fields, so the loaded goods carry
        // their protocol rows into the save below.
        selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "ent_prodmanage", "protocolentry", false);
        DynamicObject[] goodses = BusinessDataServiceHelper.load("ent_prodmanage", selectors, goodsfilters);
        for (DynamicObject goods : goodses) {
            DynamicObject billGoods = goodsMap.get(goods.getLong("id"));
            // Skips loaded goods that have no matching entry in the map.
            if (billGoods == null) {
                continue;
            }
            goods.set("taxprice", billGoods.get("taxprice"));
            goods.set("price", billGoods.get("price"));
            goods.set("shopprice", billGoods.get("shopprice"));
        }

        // Nothing is saved when no matching goods were found.
        if (goodses.length > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            // These option variables travel with the ent_prodmanage save operation to its own
            // handlers.
            option.setVariableValue("isStrict", String.valueOf(false));
            OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "ent_prodmanage", goodses, option);
            // A failed product save fails the submit, so the goods keep no stale prices.
            CommonUtil.check(saveOpRes);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers three validators without calling super first, unlike the save plugin.
        e.addValidator(new EntProdRequestSubmitValidator());
        e.addValidator(new EntProdProtocolValidator());
        e.addValidator(new EntProdRequestBarcodeValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every bill field so entryentity, subentryentity, goods and the price fields are
        // all present for the hooks above.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }
}
