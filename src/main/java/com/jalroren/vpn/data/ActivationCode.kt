package com.jalroren.vpn.data

import java.util.Locale

/**
 * Activation code in one of two accepted formats:
 *
 *  - OTL : `OTL-XXX-XXX-XXX`, digits 2-9 and letters A-Z without I, L and O.
 *  - ONT : legacy `ONT-XXXX-XXXX`, A-Z0-9.
 */
@JvmInline value class ActivationCode(val raw: String) {
    fun isLegacy(): Boolean = LEGACY.matches(raw)
    fun isV2(): Boolean = V2.matches(raw)
    fun isValid(): Boolean = isLegacy() || isV2()

    override fun toString(): String = raw

    companion object {
        val LEGACY = Regex("^ONT-[0-9A-Z]{4}-[0-9A-Z]{4}$")
        /**
         * The character class omits 0, 1, I, L and O.
         */
        val V2 = Regex("^OTL-[2-9A-HJKMNP-Z]{3}-[2-9A-HJKMNP-Z]{3}-[2-9A-HJKMNP-Z]{3}$")

        /** Normalizes [input] (trim, upper-case, spaces removed) and returns it if it is a valid code. */
        fun tryParse(input: String): ActivationCode? {
            // Locale.ROOT keeps upper-casing locale-independent. Only spaces are stripped, so
            // hyphens must already be present: " otl-abc-def-ghj " becomes "OTL-ABC-DEF-GHJ".
            val normalized = input.trim().uppercase(Locale.ROOT).replace(" ", "")
            val code = ActivationCode(normalized)
            return if (code.isValid()) code else null
        }
    }
}
