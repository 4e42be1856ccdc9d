/*
 * Formats a node address for display; for example, 5 becomes "düğüm 5".
 */
package tr.com.aldalia.radarwash.ui

internal class NodeLabel : (Int) -> CharSequence { override fun invoke(addr: Int): String = "düğüm $addr" }
