/*
 * Stand-in for the app-virtualisation engine's InstalledAppInfo: one app installed in the virtual
 * space, named by its package, with the apk the space keeps for it.
 */
package com.lody.virtual.remote

class InstalledAppInfo(
        /** Package name read from the apk. */
        val packageName: String,
        /** The copy of the apk kept by the virtual space. */
        val apkPath: String
)
