@file:JvmName("LocalizedKt")

package com.tortabex.app.data

import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.lineSequence
import com.tortabex.app.ui.Lang
import okio.buffer

/** A read-only asset that may have a translated sibling in the active language pack. */
object Localized {
    /** Lines of the asset at [path], from the language pack's copy when this language has one. */
    fun lines(context: AppContext, path: String): Sequence<String> {
        val code = Lang.code
        if (code != "en") {
            val local = "lang/$code/$path"
            // Any read failure falls back to the bundled asset.
            val text = runCatching {
                // The whole text is read and the stream closed here, so the returned sequence
                // never holds the pack open.
                if (Packs.hasFile(context, local)) Packs.open(context, local).buffer().use { it.readUtf8() } else null
            }.getOrNull()
            if (text != null) return text.lineSequence()
        }
        return context.assets.lineSequence(path)
    }
}

/** A name's display form in the active language. */
fun NameEntry.shown(context: AppContext): String = NameLabels.of(context, uid, name)
