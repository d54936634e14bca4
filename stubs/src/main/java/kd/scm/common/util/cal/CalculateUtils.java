// Stand-in for the shared library kd.scm.common: price calculation.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
    /** Price without tax: taxPrice / (1 + taxRate / 100), rounded half up to scale. */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
        BigDecimal divisor = BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)));
        return taxPrice.divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
