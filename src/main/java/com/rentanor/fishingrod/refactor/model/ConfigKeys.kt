/*
 * Holds JSON key names shared by item saving and list parsing; several match the literal keys
 * AppInfo uses.
 */
package com.rentanor.fishingrod.refactor.model

object ConfigKeys {
    val versionCodeKey = "version_code"
    val delPackagesKey = "del_packages"
    val dataKey = "data"
    val modelTypeKey = "model_type"
    val qcmsdidKey = "qcmsdid"
    val appNameKey = "app_name"
    val appIconKey = "app_icon"
    val browserUrlKey = "browser_url"
    val packageNameKey = "packagename"
}
