package com.tortabex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.ui.graphics.vector.ImageVector

/** The settings pages, each with its title, section group and icon. */
private enum class SettingsPage(
    val titleEn: String,
    /** Section header on the list (en; [group] localizes). */
    val groupEn: String,
    val icon: ImageVector,
) {
    // Reading.
    APPEARANCE(trKey("Appearance"), trKey("Reading"), Icons.Outlined.Palette),
    BIBLE_TEXT(trKey("Bible text"), trKey("Reading"), Icons.AutoMirrored.Outlined.MenuBook),
    AIDS(trKey("Study aids"), trKey("Reading"), Icons.Outlined.Lightbulb),
    // Writing.
    PEN(trKey("Pen & ink"), trKey("Writing"), Icons.Outlined.Draw),
    HIGHLIGHTS(trKey("Highlights"), trKey("Writing"), Icons.Outlined.BorderColor),
    MARGINS(trKey("Margins & panels"), trKey("Writing"), Icons.Outlined.ViewColumn),
    // Library + data.
    BIBLES(trKey("Bibles"), trKey("Library"), Icons.AutoMirrored.Outlined.LibraryBooks),
    DOWNLOADS(trKey("Downloads"), trKey("Library"), Icons.Outlined.CloudDownload),
    /**
     * The header comes from groupEn, not the source comments above: Sync and Backup list under
     * "Your notes", not "Library".
     */
    SYNC(trKey("Sync"), trKey("Your notes"), Icons.Outlined.Sync),
    BACKUP(trKey("Backup"), trKey("Your notes"), Icons.Outlined.Backup),
    // Online & privacy.
    CHAT(trKey("AI chat"), trKey("Online & privacy"), Icons.AutoMirrored.Outlined.Chat),
    STATS(trKey("Reading statistics"), trKey("Online & privacy"), Icons.Outlined.BarChart),
    /**
     * Its section header uses the same key as its title.
     */
    ABOUT(trKey("About"), trKey("About"), Icons.Outlined.Info),
    /**
     * This semicolon ends the entries; it is required because members follow.
     */
    ;
    /**
     * Getters, not stored values: tr runs on each read, so the text is fetched afresh every time
     * it is shown.
     */
    val title get() = tr(titleEn)
    val group get() = tr(groupEn)
}
