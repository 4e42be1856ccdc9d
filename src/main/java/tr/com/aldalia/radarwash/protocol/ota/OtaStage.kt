package tr.com.aldalia.radarwash.protocol.ota

/**
 * OTA akış aşamaları, akıştaki sırasıyla:
 * IDENT → BEGIN → BLOCKS → FINISH → ACTIVATE.
 */
enum class OtaStage {
    /**
     * Declared in flow order; reordering changes ordinal and compareTo.
     */
    IDENT,
    BEGIN,
    BLOCKS,
    FINISH,
    ACTIVATE,
}
