/*
 * Groups fixed string keys in one object: an ad tag, plus show, click, none and load names for
 * splash and main page placements.
 */
package com.rentanor.fishingrod

object AdEvents {

    val adTag = "ad"

    val splashMainShow = "splash_main_show"

    val splashMainClick = "splash_main_click"

    val splashMainNone = "splash_main_none"

    val splashMainLoad = "splash_main_load"

    val splashAppClick = "splash_app_click"

    val splashAppShow = "splash_app_show"

    val splashAppNone = "splash_app_none"

    val splashAppLoad = "splash_app_load"

    val splashAppPageShow = "splash_app_page_show"

    val mainPageShow = "main_page_show"

    val mainPageClick = "main_page_click"

    val mainPageNone = "main_page_none"

    val mainPageLoad = "main_page_load"




    /**
     * These two keys are private, so code outside this object cannot read them.
     */
    private val splashWeixin = "splash_weixin"

    private val splashYouku = "splash_youku"

}
