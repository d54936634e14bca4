/*
 * Mutable snapshot of a product pool that EntProdPoolServiceImpl compares in its conflict check on
 * product id, price period, org list and regions. Snapshots come from stored records through
 * getPmmProdPool, or are built by EntProdAuditServiceImpl from listing request items. The org and
 * region lists are final and handed out live, so callers fill them through the getters.
 */
package kd.scm.ent.business.prodpool.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A product pool (ent_prodpool) as the checks see it: goods, protocol, price period and the org
 * and region scopes it is sold in.
 */
public class EntProdPool {
    private long prodPoolId;
    private long productId;
    /**
     * Created eagerly so callers can set the goods number without a null check; getPmmProdPool
     * keeps its goods id equal to productId.
     */
    private EntGoodsInfo pmmGoodsInfo = new EntGoodsInfo();
    /**
     * Starts at 0, the no-protocol value of EntProdPoolUniqueKey; the setter accepts null, which
     * getUniqueKey maps back to 0.
     */
    private Long protocolId = 0L;
    private ProtocolItemInfo protocolItemInfo = new ProtocolItemInfo();
    /**
     * Either date may be null, and the conflict check then treats that end of the price period as
     * open.
     */
    private Date effectDate;
    private Date invalidDate;
    /**
     * Only when true does the org list limit the pool; when false the check treats the pool as
     * visible to all orgs.
     */
    private boolean goodVisible;
    private final List<Long> orgIdList = new ArrayList<>();
    /**
     * Only the value "1" makes the regions count in the conflict check; any other value, including
     * null, means no region limit.
     */
    private String regionRestriction;
    /**
     * Filled by getPmmProdPool from the address rows, or later by addEntPoolRegionInfo for saved
     * pools that have no regions yet.
     */
    private final List<EntProdPoolRegion> regions = new ArrayList<>();

    /** The protocol the pool is bound to. */
    public static class ProtocolItemInfo {
        private String protocolBillNo;

        public String getProtocolBillNo() {
            return protocolBillNo;
        }

        public void setProtocolBillNo(String protocolBillNo) {
            this.protocolBillNo = protocolBillNo;
        }
    }

    public long getProdPoolId() {
        return prodPoolId;
    }

    public void setProdPoolId(long prodPoolId) {
        this.prodPoolId = prodPoolId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public EntGoodsInfo getPmmGoodsInfo() {
        return pmmGoodsInfo;
    }

    public void setPmmGoodsInfo(EntGoodsInfo pmmGoodsInfo) {
        this.pmmGoodsInfo = pmmGoodsInfo;
    }

    public Long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(Long protocolId) {
        this.protocolId = protocolId;
    }

    public ProtocolItemInfo getProtocolItemInfo() {
        return protocolItemInfo;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public boolean isGoodVisible() {
        return goodVisible;
    }

    public void setGoodVisible(boolean goodVisible) {
        this.goodVisible = goodVisible;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public String getRegionRestriction() {
        return regionRestriction;
    }

    public void setRegionRestriction(String regionRestriction) {
        this.regionRestriction = regionRestriction;
    }

    public List<EntProdPoolRegion> getRegions() {
        return regions;
    }
}
