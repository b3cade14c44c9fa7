package com.tortabex.app.ui

/** Reading difficulty tiers of known translations, looked up by version code. */
enum class ReadingLevel(val label: String) {
    EASY(trKey("Easy")), MEDIUM(trKey("Medium")), HARD(trKey("Hard"));
    companion object {
        /**
         * Case-insensitive through uppercasing; a code not listed below returns null.
         */
        fun of(code: String): ReadingLevel? = levels[code.uppercase()]
        /**
         * Each code belongs in one list only; a repeated code would keep the level of its last
         * put.
         */
        private val levels: Map<String, ReadingLevel> = buildMap {
            listOf("NLT", "MSG", "NIRV", "ICB", "ERV", "CEV", "GNT", "GNB", "GNTD",
                   "NCV", "GW", "NLV", "EASY", "TLB", "NTV", "DHH").forEach { put(it, EASY) }
            listOf("NIV", "NIV11", "CSB", "HCSB", "NKJV",
                   "BSB", "WEB", "NET", "CEB", "LEB", "NVI",
                   "CUVS", "CUVT").forEach { put(it, MEDIUM) }
            listOf("KJV", "ESV", "NASB", "NASB1995", "NASB2020", "LSB",
                   "AMP", "AMPC", "ASV", "RSV", "NRSV", "NRSVUE", "YLT",
                   "DARBY", "GNV",
                   "RV1909", "RVR1960", "RVR60").forEach { put(it, HARD) }
        }
    }
}
