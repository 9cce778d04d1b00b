/*
 * Enter failure that carries a numeric code alongside the message.
 */
package com.zb.live.sdk.container

class RoomEnterException(
    val code: Int,
    override val message: String,
) : IllegalStateException(message)
