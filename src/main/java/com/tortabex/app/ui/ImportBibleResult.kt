package com.tortabex.app.ui

import com.tortabex.app.data.BibleImport
import com.tortabex.app.data.BibleVersion
import com.tortabex.app.platform.SqlDb
import okio.Source

/** Builds and installs an imported Bible, building its study data along the way. */
suspend fun StudyViewModel.importBibleResult(
    names: List<String>,
    open: (Int) -> Source,
    c: String,
    name: String,
    copyright: String
): Result<BibleVersion> = runCatching {
    // Drop ONLY this Bible from the repository map so it is rebuilt
    // from scratch. The other Bibles stay as they are.
    synchronized(textsLock) { texts.remove(c) }
    // Both install paths get the same study builder, so every import format builds study data
    // under code c.
    val build: (SqlDb, BibleImport.Parsed) -> Unit = { db, parsed -> buildStudy(db, c, parsed) }
    // A single picked `.db` file is installed through saveAppDb;
    // every other format goes through parse()/save().
    if (names.size == 1 && names[0].lowercase().endsWith(".db"))
        // The extension check ignores case, so a lone BIBLE.DB also comes here; only source 0 is
        // opened.
        BibleImport.saveAppDb(ctx, open(0), c, name.trim(), copyright.trim(), build)
    else
        BibleImport.save(
            ctx, BibleImport.parse(names, open), c, name.trim(), copyright.trim(),
            bible.books, build
        )
}
