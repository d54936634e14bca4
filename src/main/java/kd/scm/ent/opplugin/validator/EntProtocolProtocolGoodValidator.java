/*
 * Stops the protocol operation when any product row of the selected protocols is already part of
 * an in-flight upload listing request. Row ids from every protocol in the batch are gathered, one
 * query finds the listing requests that reference them, and their bill numbers are reported
 * together in a single exception.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.business.prodrequest.enums.EntBizTypeEnum;

/**
 * 协议关联商品校验
 */
public class EntProtocolProtocolGoodValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adding entryentity1 to the prepared properties makes the protocol-goods rows that
        // validate reads available on each data entity.
        Set<String> propertys = super.preparePropertys();
        propertys.add("entryentity1");
        return propertys;
    }

    @Override
    public void validate() {
        // 存放协议商品表体id列表
        List<Long> protocolEntryIds = new ArrayList<>(64);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 协议商品分录
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity1");
            // Ids from all bills go into one list, so a single query covers the whole batch.
            for (DynamicObject entryDyn : entryCol) {
                protocolEntryIds.add(entryDyn.getLong("id"));
            }
        }
        // 查询在途上架申请单据（cfmstatus 为 E 或 A，且业务类型为上架）
        QFilter qFilter = new QFilter("entryentity.protocolentry.id", "in", protocolEntryIds);
        QFilter statusQfilter = new QFilter("cfmstatus", "=", "E");
        statusQfilter.or(new QFilter("cfmstatus", "=", "A"));
        qFilter.and(statusQfilter);
        // Only upload-type requests count, so requests of other business types never block the
        // operation.
        qFilter.and("biztype", "=", EntBizTypeEnum.UPLOAD.getVal());
        // 上架申请单编号集合
        Set<String> prodAuditBillNoSet = new HashSet<>(getDataEntities().length);
        // Looks up ent_prodrequest by protocol entry id.
        DynamicObjectCollection prodAuditCol = QueryServiceHelper.query("ent_prodrequest","id,billno", qFilter.toArray());
        // A request can match through several of its rows, and the set keeps each bill number only
        // once.
        for (DynamicObject prodAuditDyn : prodAuditCol) {
            prodAuditBillNoSet.add(prodAuditDyn.getString("billno"));
        }
        if (!prodAuditBillNoSet.isEmpty()) {
            String msg = ResManager.loadKDString("所选协议关联的商品正在上架申请中，不支持重复关联商品。关联的上架申请单为：{0}。",
                    "EntProtocolProtocolGoodValidator_1", "scm-ent-opplugin",
                    StringUtils.join(prodAuditBillNoSet.toArray(), ","));
            // Throwing instead of calling addErrorMessage fails the whole batch with one message
            // that is not tied to a particular protocol. The joined numbers come from a HashSet,
            // so their order is not fixed.
            throw new KDBizException(msg);
        }
    }

}
