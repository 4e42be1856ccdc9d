/*
 * Hides the estop confirmation by setting its shared state flag to false.
 */
package tr.com.aldalia.radarwash.ui

private class ConfirmEstopClose(private val confirmEstop: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmEstop.value = false } }
