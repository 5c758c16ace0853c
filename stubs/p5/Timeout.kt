/*
 * Stand-in for the release shrinker's names of kotlinx-coroutines' timeout internals, handed on to
 * the real withTimeout: t_2.o runs a request under its time limit in the caller's own coroutine, so
 * the caller resumes through its dispatcher with the result, or with j1_2 when the time runs out,
 * and cancelling the caller cancels the request.
 */
package p5

import android.location.Location
import io.ionic.libs.ioncameralib.view.i
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** A time limit in ms and the caller waiting for the result. */
class k1_2(@JvmField val a: Long, @JvmField val b: Continuation<Location>)

class j1_2(message: String?, @JvmField val a: Any?) : CancellationException(message)

object t_2 {
    @JvmStatic
    fun o(timeout: k1_2, block: i): Any? {
        val request: suspend () -> Location = {
            try {
                withTimeout(timeout.a) { block.invoke() }
            } catch (e: TimeoutCancellationException) {
                throw j1_2("Timed out waiting for ${timeout.a} ms", timeout)
            }
        }
        return request.startCoroutineUninterceptedOrReturn(timeout.b)
    }
}
