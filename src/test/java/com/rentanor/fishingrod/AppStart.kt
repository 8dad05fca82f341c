package com.rentanor.fishingrod

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start under Robolectric, its host here: launches the manifest's launcher activity as a
 * phone's launcher would, lets the main looper run, follows every activity the app starts and prints
 * what each screen shows. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // each screen gets ten seconds (a splash ad runs five) to load and to start the next one
            val deadline = System.currentTimeMillis() + 10000
            intent = shadowOf(activity).nextStartedActivity
            while (intent == null && !activity.isFinishing && System.currentTimeMillis() < deadline) {
                // the looper's clock keeps step with real time, so delayed work (an ad's countdown) runs
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                intent = shadowOf(activity).nextStartedActivity
            }
            println("== ${activity.javaClass.simpleName}")
            printShown(activity.window.decorView, "  ")
        }
    }

    private fun printShown(view: View, indent: String) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printShown(view.getChildAt(it), indent) }
    }
}
