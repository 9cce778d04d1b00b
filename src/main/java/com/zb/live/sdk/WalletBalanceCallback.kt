package com.zb.live.sdk

/** Answer of LiveSDK.getWalletBalance, on the main thread. */
interface WalletBalanceCallback {
    fun onResult(code: Int, message: String, balance: WalletBalance?)
}
