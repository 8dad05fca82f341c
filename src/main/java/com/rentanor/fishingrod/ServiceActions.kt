package com.rentanor.fishingrod

/**
 * Service action names, compared by their string value.
 */
object ServiceActions {


    /**
     * keep alive action
     */
    val keepAliveName = "keepalive"

    /**
     * 同步
     */
    val syncName = "sync"
}
