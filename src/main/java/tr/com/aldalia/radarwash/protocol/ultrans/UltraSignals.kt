package tr.com.aldalia.radarwash.protocol.ultrans

/**
 * Ham sinyal bit'lerinin anlamlı alanlara çevrimi + düğüm/çıkış teşhisi.
 */
object UltraSignals {
    /** Giriş bit'leri. */
    const val G1_ESTOP = 1 shl 0
    /**
     * G2 is active-low like G1, so mask 0 reports both E-stop and low water as active. Mask 5
     * (0b0101) gives low water and VFD fault active and E-stop off.
     */
    const val G2_LOW_WATER = 1 shl 1
    const val G3_VFD_FAULT = 1 shl 2
    const val G4_SPARE = 1 shl 3

    /** Çözümlenmiş giriş durumu. */
    data class Inputs(
        val estopActive: Boolean,
        val lowWater: Boolean,
        val vfdFault: Boolean,
        val spare: Boolean,
    ) {
        /** Arıza girişlerinden herhangi biri aktif. */
        val anyFault: Boolean get() = estopActive || lowWater || vfdFault
    }

    /**
     * Bit maskesinden giriş durumunu çöz: G1 ve G2 **aktif-düşük**
     * (bit 0⇒aktif), G3 ve G4 aktif-yüksek (bit 1⇒aktif).
     */
    fun inputs(mask: Int): Inputs = Inputs(
        estopActive = (mask and G1_ESTOP) == 0,
        lowWater = (mask and G2_LOW_WATER) == 0,
        vfdFault = (mask and G3_VFD_FAULT) != 0,
        spare = (mask and G4_SPARE) != 0,
    )

    /**
     * Healthy mask'inden düğüm canlılık — **bit i = düğüm i+1** (düğüm 1..4).
     */
    fun nodeAlive(healthyMask: Int, node: Int): Boolean =
        node in 1..4 && (healthyMask and (1 shl (node - 1))) != 0

    /**
     * Çıkış biti = kanal `channel` (bit i = kanal i+1, kanal 1..4).
     */
    fun outputOn(outputMask: Int, channel: Int): Boolean =
        channel in 1..4 && (outputMask and (1 shl (channel - 1))) != 0

    /**
     * Giriş bit'i (0..3) için okunur ad.
     */
    fun inputBitName(bit: Int): String = when (bit) {
        // Each index equals the shift of the matching G constant, so bit 2 names G3_VFD_FAULT. Any
        // other value falls back to G plus the raw number.
        0 -> "G1 (E-stop)"
        1 -> "G2 (su seviyesi)"
        2 -> "G3 (VFD arıza)"
        3 -> "G4 (yedek)"
        else -> "G$bit"
    }
}
