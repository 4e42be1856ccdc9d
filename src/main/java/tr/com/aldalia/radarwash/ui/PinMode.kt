package tr.com.aldalia.radarwash.ui

/** PIN kapısının kipi. */
internal enum class PinMode { LOGIN, MENU, CHANGE }
