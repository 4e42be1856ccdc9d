/*
 * Stops the recording by delegating to the model; this action holds no state itself.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

internal class StopRecording(private val model: DeviceViewModel) : () -> Unit { override fun invoke() { model.stopRecording() } }
