/*
 * Stand-in for the release shrinker's names of kotlinx-coroutines' timeout internals, handed on to
 * the real withTimeout: t_2.o runs a request under its time limit and resumes the caller with the
 * result, or with j1_2 when the time runs out.
 */
package p5

import android.location.Location
import io.ionic.libs.ioncameralib.view.i
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A time limit in ms and the caller waiting for the result. */
class k1_2(@JvmField val a: Long, @JvmField val b: Continuation<Location>)

class j1_2(message: String?, @JvmField val a: Any?) : CancellationException(message)

object t_2 {
    @JvmStatic
    fun o(timeout: k1_2, block: i): Any? {
        CoroutineScope(Dispatchers.Default).launch {
            val result = try {
                Result.success(withTimeout(timeout.a) { block.invoke() })
            } catch (e: TimeoutCancellationException) {
                Result.failure(j1_2("Timed out waiting for ${timeout.a} ms", timeout))
            } catch (e: Throwable) {
                Result.failure(e)
            }
            timeout.b.resumeWith(result)
        }
        return COROUTINE_SUSPENDED
    }
}
