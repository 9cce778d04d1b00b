/*
 * Field label kinds, where both REPEATED and PACKED count as repeated.
 */
package com.squareup.wire;

public enum WireFieldLabel {
    REQUIRED,
    OPTIONAL,
    REPEATED,
    ONE_OF,
    PACKED;

    public final boolean isRepeated() {
        return this == REPEATED || this == PACKED;
    }
}
