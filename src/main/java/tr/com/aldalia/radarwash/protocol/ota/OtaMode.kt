package tr.com.aldalia.radarwash.protocol.ota

/** OTA hattı: doğrudan bootloader'a ([DIRECT]) ya da master üzerinden düğüme iletilen ([RELAY]). */
enum class OtaMode { DIRECT, RELAY }
