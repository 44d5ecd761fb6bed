package org.nordevik.atlas.model;

import java.math.BigDecimal;

/**
 * A decimal value, exact for prices and volumes given as text or as numbers.
 */
public record Num(BigDecimal value) {

    public static Num valueOf(Number number) {
        return valueOf(number.toString());
    }

    public static Num valueOf(String number) {
        return new Num(new BigDecimal(number));
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
