package com.rentanor.fishingrod.refactor.custom

object ListMover {
    /**
     * Takes the element at [from] out and puts it back at [to]; the elements between shift by one
     * towards [from]. Example: moving 0 to 2 in [a, b, c] gives [b, c, a]. The list must be
     * mutable underneath.
     */
    fun <T> move(list: List<T>, from: Int, to: Int) {
        val mutable = list as MutableList<T>
        mutable.add(to, mutable.removeAt(from))
    }
}
