/*
 * Plain mutable holder for one update check's result, with empty or zero defaults until it is
 * filled in.
 */
package com.rentanor.fishingrod.update

class UpdateInfo {

    var versionCode: Int = 0;
    var versionName: String = "";
    var apkSize: Int = 0;
    var downloadUrl: String = "";
    var mustUpdate: Boolean = false;
    var updateDate: String = "";
    var description: String = "";

}
