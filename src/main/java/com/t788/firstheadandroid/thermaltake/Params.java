/*
 * Value class pairing an int type with an int value, where value alone can be changed after
 * construction; equality and hashing use both fields.
 */
package com.t788.firstheadandroid.thermaltake;

public final class Params {
    private int type;
    private int value;

    public Params(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public Params(int type) {
        this(type, 0);
    }

    /**
     * Default-argument form: mask bit 2 leaves value at its default of 0.
     */
    public Params(int type, int value, int mask, Object marker) {
        this(type, (mask & 2) != 0 ? 0 : value);
    }

    /**
     * A type of zero or any negative number counts as unset.
     */
    public final boolean isTypeSet() {
        return type > 0;
    }

    public final int getType() {
        return type;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Params) {
                Params other = (Params) o;
                if (type == other.type && value == other.value) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Consistent with equals; for example, type 2 and value 5 give 2 * 31 + 5 = 67.
     */
    @Override
    public int hashCode() {
        return Integer.hashCode(type) * 31 + Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return "Params(type=" + type + ", value=" + value + ")";
    }
}
