/*
 * Embed layouts, each carrying the string returned by getH5Value; for example, TOP_TABS gives
 * "top-tabs".
 */
package com.zb.live.sdk;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum LiveEmbedMode {
    BOTTOM_TABS("bottom-tabs"),
    TOP_TABS("top-tabs");
    
    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final String h5Value;

    LiveEmbedMode(String h5Value) {
        this.h5Value = h5Value;
    }

    public final String getH5Value() {
        return this.h5Value;
    }

    public static EnumEntries getEntries() {
        return entries;
    }
}
