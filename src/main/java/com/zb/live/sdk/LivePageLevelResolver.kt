/*
 * Rates the current SPA page PRIMARY only when it matches the entry page's path and the view is
 * neither embedded nor an overlay.
 */
package com.zb.live.sdk

internal object LivePageLevelResolver {
    /**
     * " /#/Recharge?x=1" becomes "recharge"; "/" and "" both become "home", so an empty route
     * matches HOME.
     */
    private fun normalize(page: String): String {
        return page.trim().lowercase()
            .substringAfter("#")
            .substringBefore('?')
            .trim('/')
            .ifEmpty { "home" }
    }

    fun resolve(
        entryPage: LivePage,
        currentPage: String,
        embedded: Boolean,
        overlay: Boolean = false,
    ): LivePageLevel = when {
        embedded || overlay -> LivePageLevel.SECONDARY
        normalize(currentPage) == normalize(entryPage.spaPath) -> LivePageLevel.PRIMARY
        else -> LivePageLevel.SECONDARY
    }
}
