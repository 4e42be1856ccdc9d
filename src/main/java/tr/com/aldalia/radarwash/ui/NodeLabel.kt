package tr.com.aldalia.radarwash.ui

/**
 * Formats an address as text, e.g. address 3 gives "düğüm 3".
 */
private class NodeLabel : (Int) -> CharSequence { override fun invoke(addr: Int): String = "düğüm $addr" }
