/*
 * Divides longs to two significant digits with HALF_UP rounding: 1/3 gives 0.33 and 200/3 gives
 * 67.0, while a zero divisor throws ArithmeticException.
 */
package com.ralrito.crm.util;

import java.math.BigDecimal;
import java.math.MathContext;

public class MathsUtil {

    public static double divideLong(long dividend, long divisor) {

        BigDecimal b1 = BigDecimal.valueOf(dividend);
        BigDecimal b2 = BigDecimal.valueOf(divisor);
        BigDecimal b3 = b1.divide(b2, new MathContext(2));
        return b3.doubleValue();
    }
}
