package tr.com.aldalia.radarwash.protocol.ultrans

import kotlinx.coroutines.flow.Flow

/**
 * Cihazla bayt seviyesi taşımanın soyutlaması.
 */
interface UltraLink {
    /** Cihazdan gelen bayt parçaları. */
    val incoming: Flow<ByteArray>

    /** Baytları cihaza yaz. */
    suspend fun write(bytes: ByteArray)
}
