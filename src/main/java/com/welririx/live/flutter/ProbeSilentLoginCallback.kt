/*
 * Wallet-balance callback used as a login probe: it moves the SDK's result onto the plugin's
 * main-thread handler and reports success only for code 0 with a non-null balance.
 */
package com.welririx.live.flutter

import android.util.Log
import com.zb.live.sdk.WalletBalance
import com.zb.live.sdk.WalletBalanceCallback

internal class ProbeSilentLoginCallback(
    private val plugin: WelririxLiveSdkPlugin,
    private val onDone: (Boolean, String?) -> Unit,
) : WalletBalanceCallback {
    override fun onResult(code: Int, message: String, balance: WalletBalance?) {
        plugin.mainHandler.post { notifyProbeDone(code, balance, message, onDone) }
    }

    companion object {
        internal fun notifyProbeDone(
            code: Int,
            balance: WalletBalance?,
            message: String?,
            onDone: (Boolean, String?) -> Unit,
        ) {
            // A zero code with a null balance still counts as failure; for example, (0, null)
            // yields false and logs a warning.
            val ok = code == 0 && balance != null
            if (!ok) {
                Log.w("WelririxLive", "silent login probe failed code=$code message=$message")
            }
            onDone(ok, message)
        }
    }
}
