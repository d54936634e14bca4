/*
 * Blocks maintenance of a goods record while an ent_prodrequest bill with biztype "1" and
 * cfmstatus "A" or "E" has an entry referencing it, adding one error per such bill with its bill
 * number; only the first data entity is checked.
 */
package kd.scm.ent.opplugin.validator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品维护编辑分录校验器
 */
public class EntGoodsEditEntryOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        //查询包含当前商品的上架申请单
        ExtendedDataEntity extendedDataEntity = this.dataEntities[0];
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        Long goodsId = dynamicObject.getLong("id");
        // Matches bills where any entry row holds this goods id.
        QFilter prodAuditQFilter = new QFilter("entryentity.goods", "=", goodsId);
        prodAuditQFilter.and("biztype", "=", "1");
        prodAuditQFilter.and("cfmstatus", "in", Arrays.asList("A", "E"));

        // Only billno is fetched, because it is needed only for the message.
        DynamicObjectCollection prodRequests = QueryServiceHelper
            .query("ent_prodrequest", "billno", prodAuditQFilter.toArray());

        // Each matching bill gives its own message, so two open bills give two errors.
        for (DynamicObject prodRequest : prodRequests) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("商品存在上架申请单：{0}，无法维护。", "EntGoodsEditEntryOpValidator_0",
                    "scm-pmm-opplugin", prodRequest.getString("billno")));
        }
    }
}
