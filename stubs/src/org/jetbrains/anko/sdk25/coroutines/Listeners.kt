/*
 * Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk25.coroutines, not served here):
 * onClick runs its handler as a coroutine for each click on the view.
 */
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Replaces the view's click listener. The handler starts at once on the clicking (main) thread and,
 * should it suspend, resumes in [context].
 */
fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v ->
        GlobalScope.launch(context, CoroutineStart.UNDISPATCHED) {
            handler(v)
        }
    }
}
