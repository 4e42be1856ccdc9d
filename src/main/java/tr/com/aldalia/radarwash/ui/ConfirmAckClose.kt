/*
 * Hides the acknowledge confirmation by setting its shared state flag to false.
 */
package tr.com.aldalia.radarwash.ui

private class ConfirmAckClose(private val confirmAck: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmAck.value = false } }
