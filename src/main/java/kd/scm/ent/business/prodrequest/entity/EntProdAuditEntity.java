/*
 * Snapshot of a listing request bill. bizType holds the raw code, and only bills whose code equals
 * EntBizTypeEnum.UPLOAD's value take part when pools are written or deleted.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A listing request (ent_prodrequest) with its goods rows.
 */
public class EntProdAuditEntity {
    private long id;
    private String billNo;
    private String bizType;
    /**
     * Final and filled through the getter, with one item per goods row in bill order, including
     * rows with no goods.
     */
    private final List<EntProdAuditItemEntity> pmmProdAuditItemEntityList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public List<EntProdAuditItemEntity> getPmmProdAuditItemEntityList() {
        return pmmProdAuditItemEntityList;
    }
}
