// Stand-in for the MRP calculation app's conversion helper: a value as a long or a decimal.
package kd.mpscmm.msplan.calculation.util.convert;

import java.math.BigDecimal;

public class ConvertUtils {

    /** null or blank gives 0. */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    /** null or blank gives zero. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }
}
