package com.rentanor.fishingrod

import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host part: Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class that the SDK 35
 * jar lacks, so the host gives a plain wallpaper instead (robolectric.properties registers it).
 */
@Implements(WallpaperManager::class)
class PlainWallpaperShadow {
    @Implementation
    fun getWallpaperInfo(): WallpaperInfo? = null

    @Implementation
    fun getDrawable(): Drawable? = ColorDrawable(0xFF336699.toInt())
}
