/*
 * Stand-in for the app-virtualisation engine's install result: whether an apk went into the
 * virtual space.
 */
package com.lody.virtual.remote

class InstallResult(val isSuccess: Boolean)
