/*
 * A callable that sets the shared pin state to open each time it is invoked.
 */
package tr.com.aldalia.radarwash.ui

import androidx.compose.runtime.MutableState

internal class OpenPinAction(private val pinOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pinOpen.value = true
    }
}
