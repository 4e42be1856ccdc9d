/*
 * Removes a lifecycle observer from its owner when a Compose disposable effect ends, so the
 * observer stops getting lifecycle events.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BleBlockerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
