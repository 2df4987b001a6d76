/* Stand-in for the Google Mobile Ads SDK's rewarded ads; see ../Ads.kt. */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

/**
 * The SDK's RewardItem offers getAmount and getType; this empty interface has neither.
 */
interface RewardItem

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** The reward is earned, then the ad is dismissed. */
    fun show(activity: Activity, rewardListener: OnUserEarnedRewardListener) {
        rewardListener.onUserEarnedReward(object : RewardItem {})
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            loadCallback.load(adUnitId) { RewardedAd() }
    }
}
