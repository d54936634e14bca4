/*
 * Deletes product request bills and cleans up the goods and product pool data tied to them.
 * onPreparePropertys loads the entry goods, their status and every bill field, so the two later
 * hooks can read them. endOperationTransaction hands all deleted bills to the STANDARD
 * EntProdAuditService, which turns them into audit entities and updates the product pool from
 * them. afterExecuteOperationTransaction, which runs after that hook, gathers the ids of entry
 * goods whose status is "A" and deletes them through the ent_prodmanage delete operation. A
 * failure there is only logged.
 */
package kd.scm.ent.opplugin.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.ent.business.EntBusinessServiceFactory;
import kd.scm.ent.business.prodrequest.entity.EntProdAuditEntity;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;

/**
 * 上架申请 删除插件
 */
public class EntProdRequestDeletePlugin extends AbstractOperationServicePlugIn {

    /**
     * Shared by all instances and used only to log a failed goods delete.
     */
    private static Log log = LogFactory.getLog(EntProdRequestDeletePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // afterExecuteOperationTransaction reads goods and goods.status from each entry row, so
        // both must be loaded here.
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.status");
        // Loads every field of the bill type, so the audit service receives fully populated bills.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<DynamicObject> prodAuditDyns = new ArrayList<>(dynamicObjects.length);
        // Copies the array into a list because the service takes a List; the capacity matches the
        // number of bills.
        prodAuditDyns.addAll(Arrays.asList(dynamicObjects));

        EntProdAuditService entProdAuditService = EntBusinessServiceFactory
            .getServiceThrowable(EntProdAuditService.class, "STANDARD");
        List<EntProdAuditEntity> entProdAuditEntityList = entProdAuditService
            .getPmmProdAuditEntityListByDyns(prodAuditDyns);

        // Runs in the end-of-transaction hook, before afterExecuteOperationTransaction deletes any
        // goods.
        entProdAuditService.updateProdPoolByDeleteProdAudit(entProdAuditEntityList);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 1024 is only an initial capacity; the list grows past it if needed.
        List<Long> goodIds = new ArrayList<>(1024);
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                DynamicObject good = row.getDynamicObject("goods");
                if (null == good) {
                    continue;
                }
                // Only goods whose status is "A" are collected, and others are left in place;
                // entries with statuses A, C, A give two ids.
                if (!"A".equals(good.getString("status"))) {
                    continue;
                }
                goodIds.add(good.getLong("id"));
            }
        }
        // Skips the delete call when no entry qualified.
        if (goodIds.size() > 0) {
            deleteSaveGoods(goodIds);
        }
    }

    private void deleteSaveGoods(List<Long> goodIds) {
        if (goodIds.size() > 0) {
            // 执行删除商品操作
            OperateOption deleteOption = OperateOption.create();
            // Both flags are passed as string variables to the delete operation.
            deleteOption.setVariableValue("isStrict", "false");
            deleteOption.setVariableValue("ishasright", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ent_prodmanage",
                goodIds.toArray(), deleteOption);
            // A failed goods delete is logged with its error details and does not undo or fail the
            // bill deletion.
            if (!deleteResult.isSuccess()) {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }

        }
    }
}
