/*
 * Shares the recording only when the UiState captured at construction has a share URI; otherwise
 * it does nothing.
 */
package tr.com.aldalia.radarwash.ui

import android.content.Context

import tr.com.aldalia.radarwash.DeviceViewModel

internal class ShareRecording(private val s: DeviceViewModel.UiState, private val ctx: Context) : () -> Unit { override fun invoke() { s.recShareUri?.let { shareRecording(ctx, it) } } }
