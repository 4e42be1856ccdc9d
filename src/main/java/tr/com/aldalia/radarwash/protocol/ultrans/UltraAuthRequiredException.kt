/*
 * Exception type that carries only a message, with no extra fields or behaviour.
 */
package tr.com.aldalia.radarwash.protocol.ultrans

class UltraAuthRequiredException(message: String) : Exception(message)
