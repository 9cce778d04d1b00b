package app.bridge

/** The ticket an IM room join carries; the same ticket SdkRuntime.createRoomTicket hands out. */
typealias ImTicket = RoomIntentTicket
