package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.protocol.ultrans.ParamCatalog

/**
 * Parametre-düzenleme akışının **saf** mantığı (ui/ düzeni). Compose değişkeni
 * tutmaz; giriş metninin başlangıç değerini, okunmamış değerin uyarısını
 * ve gönderilecek değeri buradan üretir.
 *
 * Mevcut değer `null` ise cihaz değeri **bilinmiyor** demektir; doğrulama
 * [ParamCatalog.ParamDef.inRange] üzerinden yapılır.
 */
object ParamEdit {

    /** Mevcut değer bilinmediğinde düzenleme formunda gösterilen uyarı. */
    const val UNREAD_HINT = "okunmadı — önce kartı oku"

    /**
     * Bir parametre için edit formunun görünümü.
     *
     * @property text Giriş alanının metni — [current] `null` (bilinmiyor)
     *   ise başlangıçta **boş**.
     * @property hint [UNREAD_HINT] ya da `null` (değer zaten biliniyor).
     * @property outOfRange Değer biliniyor ve [text] bir tam sayı ama aralık dışındaysa `true`.
     * @property canWrite Kaydet etkin mi -- değer biliniyor ve [text] bir tam sayıysa `true`.
     */
    data class Form(
        val text: String,
        val hint: String?,
        val outOfRange: Boolean,
        val canWrite: Boolean,
    ) {
        /** Yazılacak değer: kaydet etkin değilse `null`. */
        val valueToWrite: Int? get() = if (canWrite) text.trim().toIntOrNull() else null
    }

    /**
     * [def] için edit formunu, mevcut değerine göre kurar.
     *
     * Başlangıç metni: [current] `null` → `""`, değilse `toString()`.
     */
    fun open(def: ParamCatalog.ParamDef, current: Int?): Form = form(def, current, initialText(current))

    /**
     * [open]'ın `text` parametreli çekirdeği: metni mevcut `current`'a
     * karşı değerlendirir.
     */
    fun form(def: ParamCatalog.ParamDef, current: Int?, text: String): Form {
        // When current is null the device value is unknown, so the hint shows and saving stays off
        // whatever the text holds.
        val unknown = current == null
        // Text is trimmed before parsing, so " 12 " parses as 12; empty or non-numeric text gives
        // null and disables saving.
        val parsed = text.trim().toIntOrNull()
        // An out-of-range integer still leaves canWrite true; outOfRange only flags it, e.g. text
        // "999" above the range gives both true.
        return Form(
            text = text,
            hint = if (unknown) UNREAD_HINT else null,
            outOfRange = !unknown && parsed != null && !def.inRange(parsed),
            canWrite = !unknown && parsed != null,
        )
    }

    /** Giriş alanının başlangıç metni: bilinmiyorsa boş, değilse değerin metni. */
    fun initialText(current: Int?): String = current?.toString().orEmpty()
}
