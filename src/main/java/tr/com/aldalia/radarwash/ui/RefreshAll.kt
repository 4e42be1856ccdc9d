/*
 * Asks the model to refresh everything; this action holds no state of its own.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

internal class RefreshAll(private val model: DeviceViewModel) : () -> Unit { override fun invoke() { model.refreshAll() } }
