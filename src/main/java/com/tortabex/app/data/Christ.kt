package com.tortabex.app.data

import com.tortabex.app.platform.AppContext

/** The verses that point to Christ, from the bundled study database. */
object Christ {
    // Verse numbers per chapter key (book * 1000 + chapter), read once.
    @Volatile private var byChapter: Map<Int, Set<Int>>? = null

    fun verses(ctx: AppContext, book: Int, chapter: Int): Set<Int> =
        all(ctx)[book * 1000 + chapter].orEmpty()

    private fun all(ctx: AppContext): Map<Int, Set<Int>> {
        byChapter?.let { return it }
        val m = HashMap<Int, MutableSet<Int>>()
        StudyRepository.open(ctx).use { db ->
            db.rawQuery("SELECT start, end FROM christ", null).use { c ->
                while (c.moveToNext()) for (id in c.getInt(0)..c.getInt(1)) {
                    // A range that runs into the next chapter passes ids that are no verse.
                    if (id % 1000 in 1..176) m.getOrPut(id / 1000) { HashSet() } += id % 1000
                }
            }
        }
        return m.also { byChapter = it }
    }
}
