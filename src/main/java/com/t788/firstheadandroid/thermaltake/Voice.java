/*
 * Immutable value holder for a voice command: a name, a command string, an int mode and a list of
 * strings, with equality, hashing and text form built from all four.
 */
package com.t788.firstheadandroid.thermaltake;

import java.util.List;
import java.util.Objects;

public final class Voice {
    private final String name;
    private final String command;
    private final int mode;
    private final List<String> values;

    public Voice(String name, String command, int mode, List<String> values) {
        this.name = name;
        this.command = command;
        this.mode = mode;
        this.values = values;
    }

    public final String getCommand() {
        return command;
    }

    public final int getMode() {
        return mode;
    }

    public final String getName() {
        return name;
    }

    public final List<String> getValues() {
        return values;
    }

    /**
     * Objects.equals compares the reference fields null-safely, so two Voices with null names can
     * still be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Voice) {
                Voice other = (Voice) o;
                if (Objects.equals(name, other.name) && Objects.equals(command, other.command)
                        && mode == other.mode && Objects.equals(values, other.values)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields as ((h(name) * 31 + h(command)) * 31 + mode) * 31 + h(values), with a null
     * field counting as 0; for example, all nulls with mode 1 give (0 * 31 + 1) * 31 = 31.
     */
    @Override
    public int hashCode() {
        int result = (name != null ? name.hashCode() : 0) * 31;
        result = ((result + (command != null ? command.hashCode() : 0)) * 31 + Integer.hashCode(mode)) * 31;
        return result + (values != null ? values.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Voice(name=" + name + ", command=" + command + ", mode=" + mode + ", values=" + values + ")";
    }
}
