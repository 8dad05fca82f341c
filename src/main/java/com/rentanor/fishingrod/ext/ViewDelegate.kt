package com.rentanor.fishingrod.ext

import android.view.View
import kotlin.reflect.KProperty

/**
 * The view is looked up on first read and then cached.
 */
class ViewDelegate<T, R : View>(private val id:Int, private val fn:T.(Int) -> View?, val name:(String) -> Int) {
    private var cachedView:R? = null

    operator fun getValue(thisRef:T, property:KProperty<*>):R {
        if (cachedView == null) {
            // an id of 0 means the view is looked up by the property's name
            cachedView = fn(thisRef, if (id == 0) name(property.name) else id) as R
        }

        // If the lookup returned null this throws, and the lookup is retried on the next read.
        return cachedView!!
    }
}
