/*
 * Submit check for change bills. A bill already in confirm status A or B is refused as submitted.
 * Any other bill whose entryentity collection is empty is refused as having nothing to change.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品信息变更单提交校验：至少一行变更内容；已提交（A）或已确认（B）的单据不能再次提交。
 */
public class EntProdChangeManageSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity ext : getDataEntities()) {
            DynamicObject bill = ext.getDataEntity();
            String cfmStatus = bill.getString("cfmstatus");
            // The status test comes first, so a submitted bill with no rows gets only the
            // already-submitted message. Any other status, null or C included, goes on to the row
            // check.
            if ("A".equals(cfmStatus) || "B".equals(cfmStatus)) {
                addErrorMessage(ext, ResManager.loadKDString("单据“{0}”已提交或已确认，不能再次提交。",
                        "EntProdChangeManageSubmitValidator_1", "scm-ent-opplugin", bill.getString("billno")));
            } else if (bill.getDynamicObjectCollection("entryentity").isEmpty()) {
                addErrorMessage(ext, ResManager.loadKDString("单据“{0}”没有变更内容，不能提交。",
                        "EntProdChangeManageSubmitValidator_0", "scm-ent-opplugin", bill.getString("billno")));
            }
        }
    }
}
