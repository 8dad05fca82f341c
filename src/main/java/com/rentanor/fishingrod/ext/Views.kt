/*
 * Builds lazy view delegates for activities and dialogs, and shows short toasts through the
 * application instance.
 */
package com.rentanor.fishingrod.ext

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Toast
import com.rentanor.fishingrod.App

/**
 * With the default id of 0, the delegate turns the property name into an id in the app's package
 * via getIdentifier.
 */
fun <T:Activity, R:View> T.lazyActivityView(id:Int = 0):ViewDelegate<T, R> {
    return ViewDelegate<T, R>(id, Activity::findViewById, {
        resources.getIdentifier(it, "id", App.instance().packageName)
    })
}
fun <T:Dialog, R:View> T.lazyDialogView(id:Int = 0): ViewDelegate<T, R> {
    return ViewDelegate<T, R>(id, Dialog::findViewById, {
        context.resources.getIdentifier(it, "id", App.instance().packageName)
    })
}
fun showToast(i:Int) {
    Toast.makeText(
        App.instance(),
        i,
        Toast.LENGTH_SHORT
    ).show()
}
fun showToastText(text:String) {
    Toast.makeText(
        App.instance(),
        text,
        Toast.LENGTH_SHORT
    ).show()
}
/**
 * Ignores the Context and returns a fixed string.
 */
fun Context.getChannel():String {
    return "360"
}
