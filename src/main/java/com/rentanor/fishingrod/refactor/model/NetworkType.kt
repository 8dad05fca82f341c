/*
 * Network choices a download item can hold, NONE by default.
 */
package com.rentanor.fishingrod.refactor.model

enum class NetworkType {
    WIFI,
    ALL,
    NONE
}
