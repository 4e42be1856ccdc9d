/*
 * Stores each reply list it is handed into a shared reference, so only the latest list is kept.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

import kotlin.jvm.internal.Ref

/** Capture the latest partial reply list. */
internal class ParamRepliesSetter(
    private val partial: Ref.ObjectRef<List<UltraReply>>,
) : (List<UltraReply>) -> Unit {
    override fun invoke(replies: List<UltraReply>) { partial.element = replies }
}
