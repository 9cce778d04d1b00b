/*
 * Stateless single instance that maps a URL to a page name. Null or blank input gives null.
 * Otherwise the hash route is reduced to a name, and routes it does not recognize pass through
 * unchanged.
 */
package com.zb.live.sdk;

import kotlin.text.StringsKt;

public final class LiveWebRoutePage {
    public static final LiveWebRoutePage INSTANCE = new LiveWebRoutePage();

    private LiveWebRoutePage() {
    }

    public final String fromUrl(String url) {
        String trimmed;
        if (url != null) {
            trimmed = StringsKt.trim(url).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        // Blank or null input gives null, unlike a URL with no route, which gives "home".
        if (trimmed.length() == 0) {
            return null;
        }
        // The route is the part after '#', without its query and surrounding slashes.
        String fragment = StringsKt.substringAfter(trimmed, '#', "");
        String route = StringsKt.trim(StringsKt.substringBefore(fragment, '?', fragment), '/');
        // For example, "app#/shows/42?x=1" gives the fragment "/shows/42?x=1", the route
        // "shows/42" and the result "show-detail". A URL with no '#' gives the route "" and so
        // "home". The prefix checks are case-sensitive.
        return route.length() == 0 ? "home" : StringsKt.startsWith(route, "shows/", false) ? "show-detail" : StringsKt.startsWith(route, "room-shows/", false) ? "room-show-detail" : route;
    }
}
