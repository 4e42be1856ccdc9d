package tr.com.aldalia.radarwash.protocol.ota

import tr.com.aldalia.radarwash.protocol.ultrans.UltraCodes

/** BL ret yanıtlarını Türkçe metne çevirir. */
object UltraCodesText {

    /** BL ret kodu → Türkçe metin. */
    fun deny(code: Int): String = UltraCodes.otaDenyText(code)

    /** Kod taşımayan genel ret metni. */
    fun denyGeneric(): String = "kart BL'e geçişi reddetti (çevrim sürüyor ya da açık çıkış var)"
}
