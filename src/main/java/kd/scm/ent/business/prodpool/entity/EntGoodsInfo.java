/*
 * Holds the id and number of a pool's goods; the number is what conflict messages show for the
 * pool.
 */
package kd.scm.ent.business.prodpool.entity;

/**
 * The goods a product pool belongs to.
 */
public class EntGoodsInfo {
    private long goodsId;
    private String goodsNumber;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }
}
