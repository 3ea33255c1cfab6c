package com.calrenex.capture

import android.os.Looper
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs the coroutines of a Compose rule built on [dispatcher], and placed inside this rule, on the
 * main thread, as the app's main dispatcher does.
 *
 * - The rule's default unconfined dispatcher resumes the app's coroutines on the IO thread after
 *   `withContext(Dispatchers.IO)`. A standard one queues them; the tasks that are due run here, on
 *   the main thread, each time the test waits for idle (Robolectric polls Espresso's idling
 *   resources then).
 * - The main looper runs once more after the Compose rule's teardown. That teardown runs the
 *   dispatcher's last tasks, whose state writes make Compose's snapshot manager post to the main
 *   looper. Robolectric drops that post at its reset, and the manager then waits on it for good:
 *   later tests in the JVM would never see their state changes applied.
 */
class ComposeMainThread : ExternalResource() {
    val dispatcher = StandardTestDispatcher()

    private val dueTasks = object : IdlingResource {
        override fun getName() = "ComposeMainThread"

        override fun isIdleNow(): Boolean {
            dispatcher.scheduler.runCurrent()
            return true
        }

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    override fun before() {
        IdlingRegistry.getInstance().register(dueTasks)
    }

    override fun after() {
        IdlingRegistry.getInstance().unregister(dueTasks)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
