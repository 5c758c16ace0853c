/*
 * Stand-in for the release shrinker's name of the location request block: one current fix from
 * the LocationManager that the helper holds in host.
 */
package io.ionic.libs.ioncameralib.view

import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import app.media.MediaMetadataHelper
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class i(private val helper: MediaMetadataHelper, private val options: q4.h, completion: Any?, arity: Int) {
    suspend fun invoke(): Location = suspendCancellableCoroutine { continuation ->
        val manager = helper.host as LocationManager
        val provider = if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        val signal = CancellationSignal()
        continuation.invokeOnCancellation { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, Runnable::run) { location ->
            // A null fix leaves the request waiting until its time limit.
            if (location != null && continuation.isActive) continuation.resume(location)
        }
    }
}
