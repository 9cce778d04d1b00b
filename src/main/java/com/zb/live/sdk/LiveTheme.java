package com.zb.live.sdk;

import support.EnumEntriesFactory;

import kotlin.enums.EnumEntries;

public enum LiveTheme {
    LIGHT,
    DARK;
    
    /**
     * Created once at class load from values(), in declaration order.
     */
    private static final EnumEntries entries = EnumEntriesFactory.of(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
