/*
 * Reports a check box toggle together with the candidate list size.
 */
package com.rentanor.fishingrod.refactor.adapter

interface OnCheckStateChangeListener {
    fun onCheckStateChanged(checkedState: Boolean, size: Int)
}
