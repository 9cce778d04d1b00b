/*
 * Decides whether a ticket video may be shown. Ticket types 2 and -1 are guarded and need both a
 * key and an inspected signature; for sdkInt below 31, a blocked reveal switches to the legacy
 * image guard.
 */
package com.zb.live.sdk.feed;

public final class TicketVideoRevealPolicy {

    public static final TicketVideoRevealPolicy INSTANCE = new TicketVideoRevealPolicy();

    private TicketVideoRevealPolicy() {
    }

    public final boolean requiresGuard(int ticketType) {
        return ticketType == 2 || ticketType == -1;
    }

    public final boolean mayReveal(int ticketType, boolean hasKey, boolean signatureInspected) {
        if (!requiresGuard(ticketType)) {
            return true;
        }
        return hasKey && signatureInspected;
    }

    /**
     * For example sdkInt 30, ticket type 2, key present but signature not inspected gives
     * mayReveal false, so this returns true; at 31 it is false whatever the ticket.
     */
    public final boolean useLegacyImageGuard(int sdkInt, int ticketType, boolean hasKey, boolean signatureInspected) {
        return sdkInt < 31 && !mayReveal(ticketType, hasKey, signatureInspected);
    }
}
