/*
 * Groups the Baidu and Tencent ad network identifiers as constants; SplashActivity passes the
 * Tencent app and splash position IDs, or the Baidu splash ID, to each SDK's splash constructor.
 */
package com.rentanor.fishingrod.ad

object AdIds {
    object BaiduAdIds {
        private const val appKey = "YOUR_BAIDU_APP_KEY"
        const val splashAdId = "YOUR_BAIDU_SPLASH_AD_ID"
        const val bannerAdId = "YOUR_BAIDU_BANNER_AD_ID"
        const val interstitialAdId = "YOUR_BAIDU_INTERSTITIAL_AD_ID"
    }

    object TencentAdIds {
        const val appId = "YOUR_TENCENT_APP_ID"
        const val splashPosId = "YOUR_TENCENT_SPLASH_POS_ID"
        const val bannerPosId = "YOUR_TENCENT_BANNER_POS_ID"
        const val interstitialPosId = "YOUR_TENCENT_INTERSTITIAL_POS_ID"
    }

}
