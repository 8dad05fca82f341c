/*
 * Lets an item be picked, with bindCheckHolder drawing its checkbox state.
 */
package com.rentanor.fishingrod.refactor.item

import com.rentanor.fishingrod.refactor.adapter.SelectCellViewHolder

interface Selectable {
    var selected: Boolean

    val enabled: Boolean

    fun bindCheckHolder(holder: SelectCellViewHolder)
}
