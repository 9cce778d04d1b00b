/*
 * Unwraps a Result-style value into a WalletBalance, substituting a zero balance (0, 0) when it
 * holds a failure. A value that is not a failure must be a WalletBalance, or the cast throws.
 */
package com.zb.live.sdk;

import results.Result;

public final class LiveSDKKt {
    public static final WalletBalance walletBalanceOrZero(Object obj) {
        if (Result.failureOrNull(obj) != null) {
            return new WalletBalance(0L, 0L);
        }
        return (WalletBalance) obj;
    }
}
