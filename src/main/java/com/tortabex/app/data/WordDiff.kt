package com.tortabex.app.data

/** Word-level comparison between two versions of a passage, producing the ranges of
 *  [text]'s words that have no match in [other].
 *
 *  A longest-common-subsequence diff over the words, compared case-insensitively
 *  with apostrophes normalized. */
object WordDiff {

    private val WORD = Regex("[\\p{L}\\p{M}\\p{Nd}\\p{Nl}\\p{No}’']+")
    /**
     * "’Lord’" and "'lord" both normalize to "lord".
     */
    private fun norm(w: String): String = w.lowercase().replace('’', '\'').trim('\'')

    /** Ranges of [text]'s words with no counterpart in [other]. Adjacent changed
     *  words separated only by blanks collapse into one range. */
    fun changed(text: String, other: String): List<IntRange> {
        val a = WORD.findAll(text).toList()
        // Only [other] is normalized here; [text]'s raw matches are kept for their character
        // ranges.
        val b = WORD.findAll(other).map { norm(it.value) }.toList()
        if (a.isEmpty()) return emptyList()
        // [other] has no words, so everything in [text] is unmatched.
        if (b.isEmpty()) return listOf(a.first().range.first..a.last().range.last)
        val an = a.map { norm(it.value) }
        val n = an.size; val m = b.size
        val dp = Array(n + 1) { IntArray(m + 1) }
        // how many words [i..] and [j..] still line up
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            // dp[i][j] is the common-subsequence length of an[i..] and b[j..]; row n and column m
            // stay 0.
            dp[i][j] = if (an[i] == b[j]) dp[i + 1][j + 1] + 1
                       else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        // walk the table, marking the words of [text] that line up with a word of [other]
        val matched = BooleanArray(n)
        var i = 0; var j = 0
        while (i < n && j < m) when {
            an[i] == b[j] -> { matched[i] = true; i++; j++ }
            // On a tie, the [text] word is skipped rather than the [other] word.
            dp[i + 1][j] >= dp[i][j + 1] -> i++
            else -> j++
        }
        val out = ArrayList<IntRange>()
        for (k in 0 until n) {
            if (matched[k]) continue
            val r = a[k].range
            val last = out.lastOrNull()
            // extend the previous range when only blanks lie between them
            if (last != null && k > 0 && !matched[k - 1] &&
                text.substring(last.last + 1, r.first).isBlank()) {
                out[out.size - 1] = last.first..r.last
            } else out.add(r)
        }
        return out
    }
}
