/*
 * Clears the acknowledge-confirmation flag first, then calls ackStop, so the dialog closes even if
 * ackStop throws.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

private class AckStopAction(private val model: DeviceViewModel, private val confirmAck: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmAck.value = false; model.ackStop() } }
