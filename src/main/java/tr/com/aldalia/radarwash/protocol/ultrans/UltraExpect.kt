package tr.com.aldalia.radarwash.protocol.ultrans

import tr.com.aldalia.radarwash.protocol.TtoopFrame

/**
 * Beklenen yanıtın şekli. Görülen gövde (`SEQ TYPE …` sonrasındaki field'lar)
 * beklentiye karşı doğrulanır:
 *
 *  - Boş gövde ve `SEC,DENY` her beklentiyi karşılar.
 *  - Tip `CERR` (hata) çerçevesi her beklentiyi karşılar.
 *  - Diğer gövdeler beklentinin testinden geçmelidir.
 */
class UltraExpect(
    /** Loglara düşen okunur açıklama (örn. "RES/BBA" = `RES` veya `BBA`). */
    val what: String,
    private val test: (body: List<String>) -> Boolean,
) {
    /** Gövdenin görülen haliyle beklentiyle tutarlı olup olmadığı. */
    fun matchesBody(body: List<String>): Boolean =
        // Boş gövde ve güvenlik reddi (`SEC,DENY`) her zaman kabul edilir.
        body.isEmpty() || (body[0] == "SEC" && body.getOrNull(1) == "DENY") || test(body)

    /**
     * Fields are SEQ, TYPE, then the body. The type check ignores case, but body fields are
     * compared as exact text.
     */
    fun matches(frame: TtoopFrame): Boolean {
        val fields = frame.fields
        if (fields.size < 3) return true // gövdesi olmayan çerçeve sahte sayılmaz
        // Hata çerçevesi (`CERR`): örtük olarak her beklentiyi karşılar.
        if (fields[1].equals(TYPE_ERROR, ignoreCase = true)) return true
        // The body starts after SEQ and TYPE, so fields 7,RSP,RES,OK give the body RES,OK to the
        // test.
        return matchesBody(fields.subList(2, fields.size))
    }

    override fun toString(): String = what

    companion object {
        /** Hata çerçevesinin tip alanı. */
        const val TYPE_ERROR = "CERR"

        /** Her çerçeveyi kabul eden beklenti. */
        val ANY = UltraExpect("herhangi bir çerçeve") { true }

        /** Cevap ailesi: gövdenin ilk field'ı verilen adlardan biri olmalı. */
        fun family(vararg names: String): UltraExpect =
            UltraExpect(names.joinToString("/")) { b -> b.firstOrNull() in names }

        /** İkili: gövde `<name>,<sub>` ile başlamalı. */
        fun pair(name: String, sub: String): UltraExpect =
            UltraExpect("$name,$sub") { b -> b.getOrNull(0) == name && b.getOrNull(1) == sub }

        /**
         * A custom test never sees an empty or SEC,DENY body, because matchesBody accepts those
         * first.
         */
        fun cond(what: String, test: (List<String>) -> Boolean): UltraExpect =
            UltraExpect(what, test)
    }
}
