/*
 * Names five tones, OK, WARN, DANGER, INFO and NEUTRAL, with no data attached.
 */
package tr.com.aldalia.radarwash.ui

enum class Tone { OK, WARN, DANGER, INFO, NEUTRAL }
