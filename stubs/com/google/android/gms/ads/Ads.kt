/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad service can be had
 * here. Loading posts onAdLoaded on the main thread for an ad unit id that is neither blank nor
 * "null", and onAdFailedToLoad otherwise; showing an ad ends at once in its dismissal.
 */
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

data class LoadAdError(val code: Int, val message: String)

/**
 * Only dismissal exists here; the SDK's class also has shown, failed-to-show, impression and click
 * callbacks.
 */
abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}

    internal fun load(adUnitId: String, ad: () -> AdT) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank() || adUnitId == "null") {
                onAdFailedToLoad(LoadAdError(1, "Invalid ad unit id"))
            } else {
                onAdLoaded(ad())
            }
        }
    }
}
