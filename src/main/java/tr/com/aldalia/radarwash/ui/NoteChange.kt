/*
 * Writes each edited note text into the shared note state, replacing the previous value.
 */
package tr.com.aldalia.radarwash.ui

internal class NoteChange(private val note: androidx.compose.runtime.MutableState<String>) : (String) -> Unit { override fun invoke(v: String) { note.value = v } }
