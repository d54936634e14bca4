/*
 * One goods row of a listing request as read from the bill. Its goods and protocol ids form the
 * EntProdPoolUniqueKey of the pool the row targets. Its prices, price period, price type and
 * ladder prices are copied onto that pool when it is saved.
 */
package kd.scm.ent.business.prodrequest.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * One goods row of a listing request: the prices and price period it asks for.
 */
public class EntProdAuditItemEntity {
    /**
     * 0 when the row names no goods; such rows are left out by every pool writer, because
     * uploadItems drops them.
     */
    private long goodsId;
    private String goodsNumber;
    private String goodsName;
    /**
     * Used as-is in the unique key, so it must equal the protocol id stored on a pool for the row
     * to find that pool.
     */
    private long protocolId;
    private BigDecimal taxPrice;
    private BigDecimal price;
    private BigDecimal shopPrice;
    /**
     * Copied both to the candidate pool for conflict checks and to the saved pool; a null value
     * leaves that end of the period open in the check.
     */
    private Date priceEffectDate;
    private Date priceInvalidDate;
    /**
     * Written to the pool unchanged on every save, overwriting whatever type the pool had.
     */
    private String priceType;
    /**
     * Each save replaces the pool's whole price entry with these rows, so an empty list clears the
     * pool's ladder prices.
     */
    private final List<LadderPriceInfo> ladderPrices = new ArrayList<>();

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

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public Date getPriceEffectDate() {
        return priceEffectDate;
    }

    public void setPriceEffectDate(Date priceEffectDate) {
        this.priceEffectDate = priceEffectDate;
    }

    public Date getPriceInvalidDate() {
        return priceInvalidDate;
    }

    public void setPriceInvalidDate(Date priceInvalidDate) {
        this.priceInvalidDate = priceInvalidDate;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public List<LadderPriceInfo> getLadderPrices() {
        return ladderPrices;
    }
}
