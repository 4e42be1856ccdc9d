package tr.com.aldalia.radarwash.protocol.ota

/** `.llc1` paketi yapısal/bütünlük doğrulamasından geçemediğinde fırlatılır. */
class FirmwarePackageException(message: String) : Exception(message)
