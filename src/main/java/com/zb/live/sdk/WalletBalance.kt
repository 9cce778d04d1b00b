package com.zb.live.sdk

/** The wallet's diamond balance and diamond debt. */
data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long,
)
