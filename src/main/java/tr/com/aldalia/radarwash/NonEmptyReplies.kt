/*
 * Passes any list with one or more replies, without looking at their contents.
 */
package tr.com.aldalia.radarwash

import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

/** Boş reply listesi = okunamadı. */
internal object NonEmptyReplies : (List<UltraReply>) -> Boolean {
    override fun invoke(it: List<UltraReply>) = it.isNotEmpty()
}
