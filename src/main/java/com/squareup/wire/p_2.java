package com.squareup.wire;

public enum p_2 {
    REQUIRED,
    OPTIONAL,
    REPEATED,
    ONE_OF,
    PACKED;

    /**
     * True only for REPEATED and PACKED; every other label gives false.
     */
    public final boolean a() {
        return this == REPEATED || this == PACKED;
    }
}
