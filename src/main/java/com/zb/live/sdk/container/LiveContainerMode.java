/*
 * Two container modes, feed or room; the entries object is built once from values() and cached in
 * a static field.
 */
package com.zb.live.sdk.container;

import kotlin.enums.EnumEntries;
import common.Utils;

public enum LiveContainerMode {
    FEED,
    ROOM;

    private static final EnumEntries entries = Utils.entriesOf(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
