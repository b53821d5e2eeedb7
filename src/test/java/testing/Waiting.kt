/*
 * Test helper: runs the main looper until a condition holds, for work that other threads (HTTP,
 * coroutines on IO, executors) hand back to it.
 */
package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMillis ms")
        Thread.sleep(20)
    }
}
