package tr.com.aldalia.radarwash.ui

import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply
import tr.com.aldalia.radarwash.protocol.ultrans.YerlesimLogic

/**
 * Yerleşim sihirbazının saf biçim/parse yardımcıları. Compose / Android YOK.
 */
object YerlesimForm {

    /** Kart yerleşimi henüz okunmadığında yazmayı engelleyen metin. */
    const val LAYOUT_PENDING_TEXT: String = "Karttan yerleşim okunuyor — bitmeden yazılamaz"

    /** Geçerli bir W bilinmediğinde kullanılan varsayılan genişlik (cm). */
    const val DEFAULT_W_CM: Int = 300

    /** Bir kapı kutusu — [pos] ∈ 1..4. */
    data class GateBox(val pos: Int, val title: String, val occupant: String?)

    /**
     * 4 konum ([YerlesimLogic.positionShort] başlıklarıyla) [draft]'taki atamaya göre doldurulur;
     * boş konumda occupant null.
     */
    fun boxes(draft: YerlesimLogic.YerlesimDraft): List<GateBox> =
        (YerlesimLogic.POS_IN_RIGHT..YerlesimLogic.POS_OUT_LEFT).map { pos ->
            val occupant = (1..4).firstOrNull { draft.positionOf(it) == pos }?.let { cardName(it) }
            /**
             * Nodes are scanned 1..4 and only the first one placed at pos is shown. If two nodes
             * share a position, the lower-numbered one wins. If no node is placed there, occupant
             * is null.
             */
            GateBox(pos, YerlesimLogic.positionShort(pos), occupant)
        }

    /**
     * Düğüm kart adı: [YerlesimLogic.nodeLabel] metninin " (" öncesi.
     */
    fun cardName(node: Int): String = YerlesimLogic.nodeLabel(node).substringBefore(" (")

    /**
     * Girilen metin → cm. Boş, 4 karakterden uzun, rakam dışı karakter içeren ya da
     * [min]..[max] dışında kalan değer → null.
     */
    fun parseCm(text: String, min: Int, max: Int): Int? {
        val t = text.trim()
        // The 4-character cap keeps the value far below Int overflow. The digit check rejects
        // signs such as "-5" or "+5", which toIntOrNull would accept. Example: " 0250 " becomes
        // 250.
        if (t.isEmpty() || t.length > 4 || t.any { !it.isDigit() }) return null
        val v = t.toIntOrNull() ?: return null
        return if (v in min..max) v else null
    }

    /** Aralık yardım metni — ör. "100–1000 cm". */
    fun rangeText(min: Int, max: Int): String = "$min–$max cm"

    /**
     * Yaz düğmesinin neden kapalı olduğunu tek metinde anlatır — null ⇒ yaz açık. Öncelik:
     * destek → oku-bitti → meşgul → tutarlılık. [supported] null = kart henüz bildirmedi
     * (yükleme) / false = desteklenmiyor / true = destekli.
     */
    fun saveBlockedReason(
        draft: YerlesimLogic.YerlesimDraft,
        supported: Boolean?,
        busy: Boolean,
    ): String? = when {
        // Order matters: lack of support hides loading, loading hides busy, and busy hides
        // validation errors.
        supported == false -> "Bu kart yerleşim ayarını desteklemiyor (FW v0.13 öncesi) — ayarlar salt-okunur"
        // Same text as LAYOUT_PENDING_TEXT.
        supported == null -> "Karttan yerleşim okunuyor — bitmeden yazılamaz"
        busy -> "Kart meşgul — işlem bitince tekrar deneyin"
        else -> draft.validate()?.text
    }

    /**
     * Yaz öncesi özet: kart=konum satırı, W değerleri ile kapılar arası mesafe, yön ve kapı başına radar.
     */
    fun summaryLines(draft: YerlesimLogic.YerlesimDraft): List<String> = listOf(
        (1..4).joinToString(" · ") { n ->
            "${cardName(n)}=${YerlesimLogic.positionText(draft.positionOf(n))}"
        },
        "W giriş ${draft.wIn} cm · W çıkış ${draft.wOut} cm · kapılar arası ${draft.gap} cm",
        "yön ${YerlesimLogic.yonText(draft.yon)} · kapı başına radar ${draft.radar}",
    )

    /**
     * Sihirbaz açılış taslağı: önce karttan okunan yerleşim, yoksa 100..1000 aralığındaki [wCm],
     * o da yoksa [DEFAULT_W_CM] ile varsayılan taslak.
     */
    fun initial(layout: UltraReply.YerLayout?, wCm: Int?): YerlesimLogic.YerlesimDraft {
        // The return inside let exits initial. If from yields null, the code falls through to wCm.
        layout?.let { YerlesimLogic.YerlesimDraft.from(it)?.let { return it } }
        // Example: wCm=450 gives 450; wCm=50 or null gives 300.
        val w = wCm?.takeIf { it in YerlesimLogic.W_MIN_CM..YerlesimLogic.W_MAX_CM } ?: DEFAULT_W_CM
        return YerlesimLogic.YerlesimDraft.factory(w)
    }
}
