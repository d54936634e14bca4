/*
 * Blocks batch processing of protocols with no rows in entryentity: each such record gets an error
 * when more than one record is validated together, while a lone record passes. preparePropertys
 * adds the fields this validator needs to the inherited set.
 */
package kd.scm.ent.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EntProtocolUploadGoodsNotExistEntryValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("entryentity1");
        //编码
        propertys.add("billno");
        propertys.add("entryentity");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            //批量上架时，若存在无物料清单的协议则报错，仅允许单个协议上架
            if (entryCol.isEmpty() && getDataEntities().length > 1) {
                String msg = ResManager.loadKDString("当协议为无物料清单的框架协议时，仅支持对单个协议上架。", "EntProtocolUploadGoodsNotExistEntryValidator_0", "scm-ent-opplugin");
                addErrorMessage(extendedDataEntity, msg);
            }
        }
    }
}
