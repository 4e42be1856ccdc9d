package tr.com.aldalia.radarwash.protocol

/** Bir çerçeve izin verilen boyut sınırını aştığında fırlatılır. */
class FrameLimitException(message: String) : IllegalArgumentException(message)
