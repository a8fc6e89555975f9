/*
 * Holds a pair of integer command codes, main and vice, with value equality: two instances are
 * equal when both codes match, and hashCode combines them so equal pairs hash alike.
 */
package com.t788.firstheadandroid.thermaltake;

public final class Commands {
    private final int main;
    private int vice;

    public Commands(int main, int vice) {
        this.main = main;
        this.vice = vice;
    }
    public final int getMain() {
        return main;
    }
    public final int getVice() {
        return vice;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Commands) {
                Commands other = (Commands) o;
                if (main == other.main && vice == other.vice) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example main=1, vice=2 hashes to 1*31+2 = 33.
        return Integer.hashCode(main) * 31 + Integer.hashCode(vice);
    }

    @Override
    public String toString() {
        return "Commands(main=" + main + ", vice=" + vice + ")";
    }
}
