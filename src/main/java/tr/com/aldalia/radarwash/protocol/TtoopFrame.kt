/*
 * Holds a command character and its data fields. Shared constants give the framing characters, the
 * encoder's limits and the CRC placeholder used by both encoder and decoder.
 */
package tr.com.aldalia.radarwash.protocol

/**
 * Tek bir TTOOP çerçevesi. LEN, fields.size + 1'e eşittir.
 * Kodda LEN'i asla ayrı tutma — fields boyutundan üret.
 */
data class TtoopFrame(val cmd: Char, val fields: List<String>) {
    /**
     * The extra one counts the trailing CRC field. For example, two data fields give LEN 3.
     */
    val lengthByte: Int get() = fields.size + 1

    fun field(index: Int): String? = fields.getOrNull(index)

    companion object {
        const val START = '$'
        const val SEP = ','
        const val MAX_REQUEST_LEN = 47
        const val MAX_FIELD_CHARS = 31
        const val CMD_TTOOP = 'T'
        /** CRC hesabında LEN baytı yerine katılan karakter. */
        const val CRC_LENGTH_PLACEHOLDER = 'N'
    }
}
