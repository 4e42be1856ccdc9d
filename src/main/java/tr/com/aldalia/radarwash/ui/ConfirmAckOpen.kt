/*
 * Shows the acknowledge confirmation by setting its shared state flag to true.
 */
package tr.com.aldalia.radarwash.ui

private class ConfirmAckOpen(private val confirmAck: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmAck.value = true } }
