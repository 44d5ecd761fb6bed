/*
 * Immutable decimal over BigDecimal; each operation returns a new Num, so one value can be shared
 * between events and indicators.
 */
package org.nordevik.atlas.model;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A decimal value, exact for prices and volumes given as text or as numbers.
 */
public record Num(BigDecimal value) {

    public static Num valueOf(Number number) {
        // Goes through toString, so the double 0.1 stays 0.1 rather than its binary expansion.
        return valueOf(number.toString());
    }

    public static Num valueOf(String number) {
        return new Num(new BigDecimal(number));
    }

    public Num plus(Num augend) {
        return new Num(value.add(augend.value));
    }

    public Num minus(Num subtrahend) {
        return new Num(value.subtract(subtrahend.value));
    }

    public Num dividedBy(Num divisor) {
        // Rounded to 16 significant digits, so 1 divided by 3 gives 0.3333333333333333 instead of
        // throwing.
        return new Num(value.divide(divisor.value, MathContext.DECIMAL64));
    }

    public boolean isGreaterThan(Num other) {
        // compareTo ignores scale, so 1.0 and 1.00 are neither greater nor less.
        return value.compareTo(other.value) > 0;
    }

    public boolean isLessThan(Num other) {
        return value.compareTo(other.value) < 0;
    }

    @Override
    public String toString() {
        // Plain notation keeps the scale the value was given, so "60010.5" prints as 60010.5.
        return value.toPlainString();
    }
}
