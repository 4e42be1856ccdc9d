/*
 * Sends the current note as a recording marker, then empties the note field for the next marker.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.DeviceViewModel

internal class RecordMarker(private val model: DeviceViewModel, private val note: androidx.compose.runtime.MutableState<String>) : () -> Unit { override fun invoke() { model.recordingMarker(note.value); note.value = "" } }
