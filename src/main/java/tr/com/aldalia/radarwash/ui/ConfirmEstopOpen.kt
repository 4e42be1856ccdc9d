/*
 * Shows the estop confirmation by setting its shared state flag to true.
 */
package tr.com.aldalia.radarwash.ui

private class ConfirmEstopOpen(private val confirmEstop: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmEstop.value = true } }
