// Stand-in for the shared library kd.scm.malcore: one ladder price row, read from JSON.
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class LadderPriceInfo {
    private BigDecimal qtyfrom;
    private BigDecimal qtyto;
    private BigDecimal ladprice;

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }
}
