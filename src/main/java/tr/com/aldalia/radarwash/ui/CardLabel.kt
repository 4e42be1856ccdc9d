/*
 * Labels a SahaLogic card by returning its label text unchanged as a CharSequence.
 */
package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.protocol.ultrans.SahaLogic

internal class CardLabel : (SahaLogic.Card) -> CharSequence { override fun invoke(c: SahaLogic.Card): String = c.label }
