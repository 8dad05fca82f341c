/*
 * Fixed notification ids; updateId is the id of the update notification.
 */
package com.rentanor.fishingrod

object NotificationIds {
    const val updateId = 1
}
