package tr.com.aldalia.radarwash.rec

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tr.com.aldalia.radarwash.protocol.Crc16Modbus
import tr.com.aldalia.radarwash.protocol.ultrans.UltraReply

/**
 * **Sahada kayıt altyapısı.**
 *
 * Aygıttan alınan her komut/cevap çiftini dışa aktarılabilir (JSONL) bir dosyaya
 * kaydeder; kayıt daha sonra tekrar oynatılıp incelenebilir.
 *
 * ## Biçim (JSONL — satır başına JSON nesnesi; denetim karakterleri `\u00XX`)
 *  - Başlık (isteğe bağlı): `{"v":2,"ts":..,"t_ms":..,"hdr":1,"app":"<sürüm>","device":"<model>",
 *    "fw":[...],"w":N,"dmax":N,"params_n":M,"params_crc":K,
 *    "layout":{"n1":..}}`
 *  - Kayıt        : `{"v":2,"ts":..,"t_ms":..,"cmd":"...","resp":[["...","..."]]}`
 *  - İşaretleyici : `{"v":2,"ts":..,"t_ms":..,"note":"..."}`
 *  `ts` = epoch ms, `t_ms` = monoton saat ms. `resp` her satır için alanların listesi.
 *
 * Başlıktaki bağlam:
 *   • `fw`           — okunan firmware tepki satırları.
 *   • `params_n/crc` — param tablosunun (n, CRC16/MODBUS) özeti.
 *   • `layout`       — sütun yerleşimi ve kaynağı.
 *
 * Sınıf okuma/yazma akışından bağımsızdır; çağıran her çift için
 * `record(...)` çağırır. Eşzamanlı `start/stop/record` güvenli.
 */
class FieldRecorder(private val dir: File) {

    data class RecordHeader(
        val app: String,
        val device: String,
        /** Okunan firmware tepki satırları. */
        val fw: List<String> = emptyList(),
        /** Radar genişliği, cm. */
        val wCm: Int? = null,
        /** Menzil, cm. */
        val dmaxCm: Int? = null,
        /** Parametre haritası (adres → değer); özeti + imzası aşağıda. */
        val params: Map<Int, Int> = emptyMap(),
        /** Sütun yerleşimi ve kaynağı. */
        val layout: UltraReply.YerLayout? = null,
    ) {
        /**
         * Param tablosunun CRC16/MODBUS imzası.
         * Deterministik: adres artan sırada `adr=değer` çiftleri `;` ile birleştirilir.
         */
        fun paramsCrc16(): Int {
            // An empty table gives 0 instead of the CRC of an empty input.
            if (params.isEmpty()) return 0
            // Sorting by address makes the CRC independent of map order, e.g. {2→5, 1→7} always
            // hashes "1=7;2=5".
            val blob = params.entries.sortedBy { it.key }
                .joinToString(";") { "${it.key}=${it.value}" }
                .encodeToByteArray()
            return Crc16Modbus.compute(blob)
        }
    }

    companion object {
        /** Kayıt dosyası biçim sürümü (`v` alanı). */
        const val FORMAT_VERSION = 2
        /**
         * nanoTime is monotonic, so t_ms differences stay valid across wall-clock changes. Its
         * origin is arbitrary, so only differences are meaningful.
         */
        fun monoMs(): Long = System.nanoTime() / 1_000_000L
    }

    private var out: BufferedWriter? = null
    var file: File? = null
        private set
    var lines: Int = 0
        private set

    val active: Boolean get() = out != null

    @Synchronized
    fun start(header: RecordHeader? = null): File? {
        // An active recording is kept as is: the same file is returned and the new header is
        // ignored.
        if (out != null) return file
        return try {
            dir.mkdirs()
            // Locale.US keeps the digits ASCII in the file name. The name has second resolution.
            val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val f = File(dir, "kayit-$ts.jsonl")
            // Append mode: two starts within the same second share one file name and continue it,
            // while lines restarts at 0.
            val w = BufferedWriter(OutputStreamWriter(FileOutputStream(f, true), Charsets.UTF_8))
            out = w
            file = f
            lines = 0
            // Başlık satırı (kimlik + yerleşim bağlamı) — bir kez, kayıttan önce.
            if (header != null) writeLine(w, headerLine(header))
            f
        } catch (e: Exception) {
            out = null
            null
        }
    }

    @Synchronized
    fun stop() {
        runCatching { out?.flush() }
        runCatching { out?.close() }
        // file and lines keep the last recording's values after stopping.
        out = null
    }

    /** Bir komut/cevap çiftini zaman damgalarıyla satıra yazar. */
    @Synchronized
    fun record(cmd: String, resp: List<List<String>>) {
        val w = out ?: return
        val sb = StringBuilder(64 + resp.size * 32)
        prefix(sb)
        sb.append(",\"cmd\":").append(quote(cmd))
        sb.append(",\"resp\":[")
        resp.forEachIndexed { i, fields ->
            if (i > 0) sb.append(',')
            sb.append('[')
            fields.forEachIndexed { j, f ->
                if (j > 0) sb.append(',')
                sb.append(quote(f))
            }
            sb.append(']')
        }
        // Each builder ends its own newline, and writeLine adds none.
        sb.append("]}\n")
        writeLine(w, sb)
    }

    /** Zaman notu / kilometre taşı. */
    @Synchronized
    fun marker(note: String) {
        val w = out ?: return
        val sb = StringBuilder(32 + note.length)
        prefix(sb)
        sb.append(",\"note\":").append(quote(note)).append("}\n")
        writeLine(w, sb)
    }

    private fun prefix(sb: StringBuilder) {
        sb.append("{\"v\":").append(FORMAT_VERSION)
        sb.append(",\"ts\":").append(System.currentTimeMillis())
        sb.append(",\"t_ms\":").append(monoMs())
    }

    private fun headerLine(h: RecordHeader): StringBuilder {
        val sb = StringBuilder(256 + h.fw.size * 24)
        prefix(sb)
        sb.append(",\"hdr\":1")
        sb.append(",\"app\":").append(quote(h.app))
        sb.append(",\"device\":").append(quote(h.device))
        sb.append(",\"fw\":[")
        h.fw.forEachIndexed { i, raw ->
            if (i > 0) sb.append(',')
            sb.append(quote(raw))
        }
        sb.append(']')
        // A missing value is written as the JSON null literal.
        sb.append(",\"w\":").append(h.wCm?.toString() ?: "null")
        sb.append(",\"dmax\":").append(h.dmaxCm?.toString() ?: "null")
        sb.append(",\"params_n\":").append(h.params.size)
        sb.append(",\"params_crc\":").append(h.paramsCrc16())
        h.layout?.let { l ->
            sb.append(",\"layout\":{")
            sb.append("\"n1\":").append(l.n1).append(",\"n2\":").append(l.n2)
            sb.append(",\"n3\":").append(l.n3).append(",\"n4\":").append(l.n4)
            sb.append(",\"w_in\":").append(l.wIn).append(",\"w_out\":").append(l.wOut)
            sb.append(",\"gap\":").append(l.gap).append(",\"radar\":").append(l.radar)
            sb.append(",\"yon\":").append(l.yon).append(",\"seq\":").append(l.seq)
            sb.append(",\"kaynak\":").append(l.kaynak)
            sb.append('}')
        }
        sb.append("}\n")
        return sb
    }

    private fun writeLine(w: BufferedWriter, sb: StringBuilder) {
        try {
            w.write(sb.toString())
            // Flushing every line means a crash loses at most the line being written.
            w.flush()
            lines++
        } catch (e: Exception) {
            // Any write failure ends the recording. stop() runs under the lock the caller already
            // holds, and later record/marker calls return without writing.
            stop()
        }
    }

    private fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }
}
