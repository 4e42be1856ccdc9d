/*
 * Clears the estop-confirmation flag first, then calls estopClear, so the dialog closes even if
 * estopClear throws.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

private class EstopClearAction(private val model: DeviceViewModel, private val confirmEstop: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit { override fun invoke() { confirmEstop.value = false; model.estopClear() } }
