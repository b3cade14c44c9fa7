package com.tortabex.app.ui

import com.tortabex.app.data.OnlineBible

/** Fetch each chapter in [batch]; true only if every fetch succeeded (stops at the first failure). */
internal fun fetchAll(batch: List<Pair<Int, Int>>, impl: OnlineBible): Boolean =
    batch.all { (b, c) -> runCatching { impl.fetch(b, c) }.isSuccess }
