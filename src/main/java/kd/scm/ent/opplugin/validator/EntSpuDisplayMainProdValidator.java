/*
 * Rejects records whose spuskumapentry rows are marked displaymainprod but have no goods, unless
 * the operation option carries a source variable equal to pmm_prodmanage, in which case the whole
 * batch skips the check.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EntSpuDisplayMainProdValidator extends AbstractValidator {
    @Override
    public void validate() {
        OperateOption option = getOption();
        //来源为pmm_prodmanage时不校验
        if (option.containsVariable("source")) {
            String source = option.getVariableValue("source");
            if ("pmm_prodmanage".equals(source)) {
                return;
            }
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("spuskumapentry");
            for (DynamicObject entry : entryentity) {
                if (entry.getBoolean("displaymainprod")) {
                    if (entry.get("goods") == null) {
                        // An error is added for each offending row, so two such rows on one record
                        // yield two messages on that record.
                        addErrorMessage(dataEntity, ResManager.loadKDString("搜索显示的Spu关联主商品为空。",
                                "EntSpuDisplayMainProdValidator_0",
                                "scm-ent-opplugin"));
                    }
                }
            }
        }
    }
}
