/*
 * Launches an ACTION_VIEW intent for the update's APK address, and the system picks the app that
 * handles it.
 */
package tr.com.aldalia.radarwash.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import tr.com.aldalia.radarwash.DeviceViewModel

/** Güncelleme APK adresini tarayıcıda açar; açılamazsa hatayı yutar. */
internal class OpenUpdateUrl(private val up: DeviceViewModel.AppUpdate, private val ctx: Context) : () -> Unit {
    /**
     * When apkUrl is null, no intent is built or started.
     */
    override fun invoke() { up.apkUrl?.let { url -> runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } } }
}
