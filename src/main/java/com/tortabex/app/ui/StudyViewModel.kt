package com.tortabex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortabex.app.AppConfig
import com.tortabex.app.data.ApiBible
import com.tortabex.app.data.AppSource
import com.tortabex.app.data.AppUpdates
import com.tortabex.app.data.ChatService
import com.tortabex.app.data.Commentaries
import com.tortabex.app.data.RefLinks
import com.tortabex.app.data.InstalledFrom
import com.tortabex.app.data.Usage
import com.tortabex.app.data.AidSwitches
import com.tortabex.app.data.AzItem
import com.tortabex.app.data.BibleAZ
import com.tortabex.app.data.BibleRepository
import com.tortabex.app.data.GenPerson
import com.tortabex.app.data.Packs
import com.tortabex.app.data.Illustration
import com.tortabex.app.data.OnlineBible
import com.tortabex.app.data.YouVersion
import com.tortabex.app.data.Passage
import com.tortabex.app.data.SmartSearch
import com.tortabex.app.data.StudyRepository
import com.tortabex.app.data.UserStore
import com.tortabex.app.model.CrossRef
import com.tortabex.app.model.Annotation
import com.tortabex.app.model.Edit
import com.tortabex.app.model.Heading
import com.tortabex.app.model.Highlight
import com.tortabex.app.model.InkStroke
import com.tortabex.app.model.Layer
import com.tortabex.app.model.MarginImage
import com.tortabex.app.model.MarginText
import com.tortabex.app.model.SideButton
import com.tortabex.app.model.Tool
import com.tortabex.app.model.Sketch
import com.tortabex.app.model.TextStyleKey
import com.tortabex.app.model.VerseId
import com.tortabex.app.model.VerseTarget
import com.tortabex.app.data.DataSafety
import com.tortabex.app.data.DriveAuthException
import com.tortabex.app.data.DriveStore
import com.tortabex.app.data.Sync
import com.tortabex.app.data.SyncEngine
import com.tortabex.app.data.BibleImport
import com.tortabex.app.data.ImportStudy
import com.tortabex.app.platform.Pictures
import com.tortabex.app.platform.SqlDb
import com.tortabex.app.platform.mkdirs
import com.tortabex.app.platform.writeBytes
import com.tortabex.app.platform.AppContext
import com.tortabex.app.platform.DriveSignIn
import com.tortabex.app.platform.PickedFile
import com.tortabex.app.platform.Zip
import com.tortabex.app.platform.fs
import com.tortabex.app.platform.isDirectory
import com.tortabex.app.platform.isFile
import com.tortabex.app.platform.listFiles
import com.tortabex.app.platform.Host
import com.tortabex.app.platform.JSONArray
import com.tortabex.app.platform.Prefs
import com.tortabex.app.platform.Speech
import com.tortabex.app.platform.openSpeech
import com.tortabex.app.platform.voiceTag
import com.tortabex.app.platform.nowMillis
import com.tortabex.app.platform.today
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.io.IOException
import okio.Path
import okio.Sink
import okio.buffer

/** The app's state and the work behind the screens, shared by every door and pane. */
class StudyViewModel(val host: Host) : ViewModel() {
    val ctx: AppContext = host.ctx
    val prefs: Prefs = ctx.prefs("settings")

    // ── Bible text, study data and the user's own store ──

    val study = StudyRepository(ctx)
    val user = UserStore(ctx)
    val smart by lazy { SmartSearch(ctx, study) }

    /** One repository per Bible version, made on first use; guarded by [textsLock]. */
    val texts = HashMap<String, BibleRepository>()
    val textsLock = Any()

    /** The repository of the version with this code; the King James text when the code is unknown. */
    fun text(version: String): BibleRepository = synchronized(textsLock) {
        texts.getOrPut(version) {
            BibleRepository(ctx, BibleRepository.ALL.firstOrNull { it.code == version } ?: BibleRepository.KJV)
                .also { it.events = OnlineChapterEvents(this) }
        }
    }

    /** The bundled King James text: book names and counts, headings. */
    val bible: BibleRepository get() = text(BibleRepository.KJV.code)

    fun bookTitle(book: Int): String =
        runCatching { text(activeVersion).book(book).name }.getOrNull() ?: bible.book(book).name

    /** A book's name in lists; a sketch page has none of its own. */
    fun bookLabel(book: Int): String = if (Sketch.isSketch(book)) tr("Sketch page") else bookTitle(book)

    fun headings(book: Int, chapter: Int): List<Heading> = bible.headings(book, chapter)

    /** The text of one verse, read at once (for the screen that is being drawn). */
    fun verseTextNow(version: String, id: Int): String = text(version).verseText(id).orEmpty()

    private val starts = HashMap<String, IntArray>()

    /** Where each verse starts in the chapter's text as the page joins it (verses with a space between). */
    fun verseStarts(version: String, book: Int, chapter: Int): IntArray = synchronized(starts) {
        starts.getOrPut("$version $book $chapter") {
            var at = 0
            text(version).chapter(book, chapter).map { v -> at.also { at += v.text.length + 1 } }.toIntArray()
        }
    }

    // ── Panels, tabs and doors ──

    val tabs = mutableStateListOf<TabState>()
    var activeTab by mutableIntStateOf(0)
    var activePanel by mutableIntStateOf(0)

    /** The reading panels of the open tab. */
    val panels: List<PanelState> get() = tabs.getOrNull(activeTab)?.panels ?: emptyList()

    var lastBibleVersion by mutableStateOf(prefs.getString("lastBibleVersion", null) ?: "KJV")
    var lastOfflineVersion by mutableStateOf(prefs.getString("lastOfflineVersion", null) ?: "KJV")

    /** The version of the panel being read. */
    val activeVersion: String get() = panels.getOrNull(activePanel)?.version ?: lastBibleVersion

    var door by mutableStateOf(Door.BIBLE)
    fun openDoor(door: Door) {
        this.door = door
    }

    val widthClass: WidthClass get() = WidthClass.of(host.smallestWidthDp)

    /** A place that exists here: a known version, a book of the Bible (or a sketch page) and one of its chapters. */
    fun validPlace(book: Int, chapter: Int, version: String): Triple<Int, Int, String> {
        val v = if (BibleRepository.ALL.any { it.code == version }) version else BibleRepository.KJV.code
        if (Sketch.isSketch(book)) return Triple(book, 1, v)
        val b = book.coerceIn(1, 66)
        return Triple(b, chapter.coerceIn(1, bible.book(b).chapters), v)
    }

    /** Saves of the last place read, one at a time in the order asked, so the newest place is the one kept. */
    internal val lastReadSaves = Dispatchers.IO.limitedParallelism(1)

    /**
     * Shows [book] [chapter] in panel [slot], at [verse]; a null book or chapter keeps the panel's.
     * [history] keeps the place left for Back.
     */
    fun goTo(slot: Int, book: Int?, chapter: Int?, verse: Int, history: Boolean = true) {
        val p = panels.getOrNull(slot) ?: return
        val (b, c, _) = validPlace(book ?: p.book, chapter ?: p.chapter, p.version)
        if (history && (p.book != b || p.chapter != c)) {
            p.back.add(p.here())
            p.forward.clear()
        }
        p.book = b
        p.chapter = c
        p.topVerse = verse
        p.pendingVerse = verse
        p.glowNext = history
        p.navGen++
        activePanel = slot
        if (!Sketch.isSketch(b)) viewModelScope.launch(lastReadSaves) { saveLastRead(this@StudyViewModel, b, c, verse) }
    }

    /** The panel a study pane beside the page belongs to: the one being read. */
    fun studyPanel(): PanelState = panels.getOrNull(activePanel) ?: panels.first()

    /** The chapter [delta] chapters on from panel [slot]'s, across books; none past either end of the Bible. */
    fun stepChapter(slot: Int, delta: Int) {
        val p = panels.getOrNull(slot) ?: return
        if (Sketch.isSketch(p.book)) return
        var b = p.book
        var c = p.chapter + delta
        while (c < 1 && b > 1) { b--; c += bible.book(b).chapters }
        while (c > bible.book(b).chapters && b < 66) { c -= bible.book(b).chapters; b++ }
        if (c in 1..bible.book(b).chapters) goTo(slot, b, c, 1)
    }

    fun setVersion(slot: Int, version: String) {
        val p = panels.getOrNull(slot) ?: return
        p.version = version
        lastBibleVersion = version
        if (BibleRepository.ALL.firstOrNull { it.code == version }?.online == 0) lastOfflineVersion = version
    }

    /** Back to the place panel [slot] came from; the place left goes on its Forward list. */
    fun goBack(slot: Int) {
        val p = panels.getOrNull(slot) ?: return
        val to = p.back.removeLastOrNull() ?: return
        p.forward.add(p.here())
        goTo(slot, to.book, to.chapter, to.verse, history = false)
    }

    fun closeTab(index: Int) {
        if (tabs.size < 2 || index !in tabs.indices) return
        tabs.removeAt(index)
        if (activeTab >= index && activeTab > 0) activeTab--
        activePanel = 0
    }

    /** Opens a new tab reading [book] [chapter] at [verse] in the version being read. */
    fun newTab(book: Int, chapter: Int, verse: Int) {
        val version = activeVersion
        tabs.add(TabState(listOf(PanelState(book, chapter).also { it.version = version })))
        activeTab = tabs.lastIndex
        activePanel = 0
        goTo(0, book, chapter, verse, history = false)
    }

    // ── How the page looks ──

    var pageTheme by mutableStateOf(PageTheme.entries.firstOrNull { it.name == prefs.getString("pageTheme", null) } ?: PageTheme.LIGHT)
    var textStyle by mutableStateOf(TextStyleKey.decode(prefs.getString("textStyle", null) ?: ""))
    internal var lineSpacing by mutableStateOf(LineSpacing.entries.firstOrNull { it.name == prefs.getString("lineSpacing", null) } ?: LineSpacing.NORMAL)
    var showHeadings by mutableStateOf(prefs.getBoolean("showHeadings", true))
    var redLetters by mutableStateOf(prefs.getBoolean("redLetters", true))

    // ── Messages and the sheets that follow this state ──

    var message by mutableStateOf<String?>(null)
    var messageUndo by mutableStateOf<(() -> Unit)?>(null)
    var searchRequested by mutableStateOf(false)
    var verseSheet by mutableStateOf<VerseTarget?>(null)
    var wordStudy by mutableStateOf<WordStudy?>(null)
    var pictureView by mutableStateOf<Illustration?>(null)
    var familyTree by mutableStateOf<GenPerson?>(null)
    var introBook by mutableStateOf<Int?>(null)
    var showIntro by mutableStateOf(!prefs.getBoolean("introSeen", false))
    var azPop by mutableStateOf<String?>(null)
    /** The word tapped on a page, whose card shows over it. */
    var wordPop by mutableStateOf<WordPop?>(null)

    // ── Session and reading clock ──

    @Volatile
    var foreground = false
    private var lastActive = 0L
    private var lastTick = 0L

    fun userActive() {
        lastActive = nowMillis()
    }

    /** Reading time counts from now, not from before the app was away. */
    fun startReadingClock() {
        lastTick = nowMillis()
    }

    /**
     * Called every 15 s while the window is in front: the time since the last tick counts as
     * reading when the Bible door is open and the person did something in the last two minutes.
     */
    fun readingTick(): Job? {
        val now = nowMillis()
        val seconds = ((now - lastTick) / 1000).toInt().coerceIn(0, 60)
        lastTick = now
        val p = panels.getOrNull(activePanel) ?: return null
        if (door != Door.BIBLE || now - lastActive > READING_IDLE || seconds == 0 || Sketch.isSketch(p.book)) return null
        val (book, chapter) = p.book to p.chapter
        return viewModelScope.launch(Dispatchers.IO) { user.addReading(book, chapter, seconds) }
    }

    fun savePrefs() {
        val tabsJson = JSONArray().apply { tabs.forEach { put(it.toJson()) } }
        prefs.edit {
            putString("workspace", Workspace("current", tabsJson.toString(), activeTab).toJson())
            putString("lastBibleVersion", lastBibleVersion)
            putString("lastOfflineVersion", lastOfflineVersion)
            putString("pageTheme", pageTheme.name)
            putString("textStyle", textStyle.encode())
            putString("lineSpacing", lineSpacing.name)
            putBoolean("showHeadings", showHeadings)
            putBoolean("redLetters", redLetters)
            putSettings()
        }
    }

    // ── Settings ──

    /** Where a typed note shows with its verse. */
    var notePlace by mutableStateOf(NotePlace.entries.firstOrNull { it.name == prefs.getString("notePlace", null) } ?: NotePlace.MARGIN)

    /** The study aids marked in the text and offered on a tapped word. */
    var aids by mutableStateOf(AidSwitches(prefs.getBoolean("aidHard", true), prefs.getBoolean("aidNames", true),
        prefs.getBoolean("aidCustoms", true), prefs.getBoolean("aidSymbols", true)))

    fun aidSwitches(): AidSwitches = aids

    /** How often [autoBackupIfDue] backs up, and the folder picked for it (null: the app's own). */
    var autoBackupEvery by mutableStateOf(AutoBackup.entries.firstOrNull { it.name == prefs.getString("autoBackup", null) } ?: AutoBackup.OFF)
    var autoBackupFolder by mutableStateOf(prefs.getString("autoBackupFolder", null))

    /** Whether [syncNow] syncs with Google Drive. */
    var driveSync by mutableStateOf(prefs.getBoolean("driveSync", false))

    /** The settings above, written with the rest by [savePrefs]. */
    private fun Prefs.Editor.putSettings() {
        putString("notePlace", notePlace.name)
        putBoolean("aidHard", aids.hard)
        putBoolean("aidNames", aids.names)
        putBoolean("aidCustoms", aids.customs)
        putBoolean("aidSymbols", aids.symbols)
        putString("autoBackup", autoBackupEvery.name)
        putString("autoBackupFolder", autoBackupFolder)
        putBoolean("driveSync", driveSync)
        putBoolean("chatOn", chatOn)
    }

    // ── Bible A–Z ──

    /** The A–Z index with the language and the pack count it was built for; null until built. */
    @Volatile
    private var az: Triple<String, Int, BibleAZ.Index>? = null
    private val azLock = Mutex()

    /** Counts the changes to the installed packs; what is read from packs reloads when it moves. */
    var packsChanged by mutableIntStateOf(0)

    /** The article open in the Bible A–Z pane; null shows its listing. */
    var azItem by mutableStateOf<AzItem?>(null)

    /** The A–Z index when it is built for the present language and packs; it never builds. */
    fun azCached(): BibleAZ.Index? = az?.takeIf { it.first == Lang.code && it.second == packsChanged }?.third

    /** The A–Z index, built off the main thread on first use and again after a change of language or packs. */
    suspend fun azIndex(): BibleAZ.Index = azCached() ?: azLock.withLock {
        azCached() ?: run {
            val lang = Lang.code
            val packs = packsChanged
            withContext(Dispatchers.IO) { buildAzIndex() }.also { az = Triple(lang, packs, it) }
        }
    }

    init {
        viewModelScope.launch { indexAzAfterDelay() }
    }

    // ── First run, focus time, listening and the rating prompt ──

    /** The walkthrough was seen to its end or skipped: it stays away from now on. */
    fun introDone() {
        showIntro = false
        prefs.edit { putBoolean("introSeen", true) }
    }

    /** When the program was first started here (ms); the rating prompt counts from it. */
    val firstUse: Long = prefs.getLong("firstUse", 0L).takeIf { it > 0 } ?: nowMillis().also { t -> prefs.edit { putLong("firstUse", t) } }

    /** When the running focus time ends (ms); 0 when none runs. */
    var focusUntil by mutableLongStateOf(0L)
    private var focusQuiet = false

    /** Starts a focus time of [minutes], with the platform's quiet mode on where it has one it may switch. */
    fun startFocus(minutes: Int) {
        val until = nowMillis() + minutes * 60_000L
        focusUntil = until
        host.quiet?.takeIf { it.allowed() && !it.isOn() }?.let { focusQuiet = it.turnOn() }
        viewModelScope.launch { focusTimerStep(this@StudyViewModel, until) }
    }

    /** Ends the focus time: [done] when it ran to its end, else it was stopped early. */
    fun endFocus(done: Boolean) {
        if (focusUntil == 0L) return
        focusUntil = 0L
        if (focusQuiet) host.quiet?.turnOff()
        focusQuiet = false
        if (done) message = tr("Your focus time is over")
    }

    private val speech: Speech? by lazy { openSpeech(host) }

    /** The reading panel whose chapter is being read aloud, or null. */
    var listening by mutableStateOf<Int?>(null)

    /** Reads the chapter of panel [slot] aloud, in its version's language. */
    fun listen(slot: Int) {
        val p = panels.getOrNull(slot) ?: return
        val s = speech ?: run { message = tr("No speech program was found on this computer"); return }
        val verses = if (Sketch.isSketch(p.book)) emptyList() else text(p.version).chapter(p.book, p.chapter)
        if (verses.isEmpty()) return
        s.stop()
        s.setLanguage(voiceTag(BibleRepository.ALL.firstOrNull { it.code == p.version }?.language ?: "en"))
        listening = slot
        s.speak("${bookTitle(p.book)} ${p.chapter}. " + verses.joinToString(" ") { it.text }, 1f) { listening = null }
    }

    fun stopListening() {
        speech?.stop()
        listening = null
    }

    // ── Maps, timeline and pictures ──

    /** Pictures decoded for the screen (illustrations, and maps drawn as pictures), by key; see [IllustrationBitmapStore]. */
    val bitmaps = mutableStateMapOf<String, ImageBitmap>()

    /** The keys of [bitmaps], the one shown longest ago first. */
    val shownIllustrations = ArrayDeque<String>()

    /** The keys whose picture is being loaded or is loaded, so each is asked for once. */
    val requestedBitmaps = HashSet<String>()

    // ── Writing: ink, layers, undo, highlights, notes, bookmarks ──

    /** The writing tray is open: a pen or the mouse writes on the page; closed, the page is read. */
    var writing by mutableStateOf(false)
    var tool by SavedSetting(Tool.entries.firstOrNull { it.name == prefs.getString("tool", null) } ?: Tool.PEN, prefs) {
        putString("tool", it.name)
    }
    var penColor by SavedSetting(prefs.getInt("penColor", PEN_COLORS[0]), prefs) { putInt("penColor", it) }
    var highlightColor by SavedSetting(prefs.getInt("highlightColor", HIGHLIGHT_COLORS[0]), prefs) { putInt("highlightColor", it) }
    /** Line widths in dp. */
    var penWidth by SavedSetting(prefs.getFloat("penWidth", 2.5f), prefs) { putFloat("penWidth", it) }
    var highlighterWidth by SavedSetting(prefs.getFloat("highlighterWidth", 14f), prefs) { putFloat("highlighterWidth", it) }
    /** A bare finger writes (outside read mode); turned off the first time a stylus is seen. */
    var fingerDraw by SavedSetting(prefs.getBoolean("fingerDraw", true), prefs) { putBoolean("fingerDraw", it) }
    /** The highlighter colours whole words instead of drawing a free stroke. */
    var snapHighlights by SavedSetting(prefs.getBoolean("snapHighlights", true), prefs) { putBoolean("snapHighlights", it) }
    var sideButton by SavedSetting(SideButton.entries.firstOrNull { it.name == prefs.getString("sideButton", null) } ?: SideButton.ERASER, prefs) {
        putString("sideButton", it.name)
    }
    /** A stylus writes on the page even while it is being read. */
    var stylusDraws by SavedSetting(prefs.getBoolean("stylusDraws", true), prefs) { putBoolean("stylusDraws", it) }
    /** The widths of the page's margins in page units; 0 is no margin. */
    var marginLeft by SavedSetting(prefs.getFloat("marginLeft", 0f), prefs) { putFloat("marginLeft", it) }
    var marginRight by SavedSetting(prefs.getFloat("marginRight", Page.MARGIN_MIN), prefs) { putFloat("marginRight", it) }
    /** All ink is locked against writing and erasing. */
    var inkLocked by mutableStateOf(false)
    val sound = WritingSound()

    val layers = mutableStateListOf<Layer>().apply { addAll(user.layers()) }
    private var activeLayerId by SavedSetting(prefs.getLong("activeLayer", 0L), prefs) { putLong("activeLayer", it) }

    /** Counts the changes to ink, highlights, notes, bookmarks and layers, so what shows them loads again. */
    var inkChanges by mutableIntStateOf(0)
        private set

    /** A new text box is asked for on the page being read. */
    var textBoxRequest by mutableStateOf(false)

    /** The note being typed, shown in the note editor. */
    var noteDraft by mutableStateOf<NoteDraft?>(null)

    private val undos = ArrayDeque<Edit>()
    private val redos = ArrayDeque<Edit>()
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    /** A stylus touched the page: from the first time on, fingers scroll instead of writing. */
    fun stylusUsed() {
        if (prefs.getBoolean("stylusSeen", false)) return
        prefs.edit { putBoolean("stylusSeen", true) }
        fingerDraw = false
    }

    /** The layer new ink goes on. */
    fun activeLayer(): Layer? = layers.firstOrNull { it.id == activeLayerId } ?: layers.firstOrNull()

    fun setActiveLayer(id: Long) {
        activeLayerId = id
    }

    fun addLayer(name: String): Layer {
        val layer = user.addLayer(name, LAYER_COLORS[layers.size % LAYER_COLORS.size])
        layers.add(layer)
        activeLayerId = layer.id
        return layer
    }

    fun renameLayer(id: Long, name: String) = changeLayer(id) { user.renameLayer(id, name); it.copy(name = name) }
    fun setLayerVisible(id: Long, visible: Boolean) = changeLayer(id) { user.setLayerVisible(id, visible); it.copy(visible = visible) }
    fun setLayerLocked(id: Long, locked: Boolean) = changeLayer(id) { user.setLayerLocked(id, locked); it.copy(locked = locked) }

    private fun changeLayer(id: Long, change: (Layer) -> Layer) {
        val i = layers.indexOfFirst { it.id == id }
        if (i < 0) return
        layers[i] = change(layers[i])
        inkChanges++
    }

    private var lastId = 0L

    /** An id for new ink: later than every id given before, here or on another device. */
    fun newId(): Long {
        lastId = maxOf(lastId + 1, nowMillis() * 1000)
        return lastId
    }

    fun currentWidth(highlighter: Boolean): Float = if (highlighter) highlighterWidth else penWidth

    /** Stores a stroke, highlight, margin text or picture (new, or changed under its id). */
    fun addItem(item: Annotation) {
        when (item) {
            is InkStroke -> user.addStroke(item)
            is Highlight -> user.addHighlight(item)
            is MarginText -> user.saveText(item)
            is MarginImage -> user.saveImage(item)
        }
        inkChanges++
    }

    fun removeItem(item: Annotation) {
        when (item) {
            is InkStroke -> user.removeStroke(item.id)
            is Highlight -> user.removeHighlight(item.id)
            is MarginText -> user.removeText(item.id)
            is MarginImage -> user.removeImage(item.id)
        }
        inkChanges++
    }

    /** Keeps one gesture's change, already made, so that one undo takes it back. */
    fun record(edit: Edit) {
        undos.addLast(edit)
        if (undos.size > UNDO_STEPS) undos.removeFirst()
        redos.clear()
        canUndo = true
        canRedo = false
    }

    fun undo() {
        val e = undos.removeLastOrNull() ?: return
        e.added.forEach(::removeItem)
        e.removed.forEach(::addItem)
        redos.addLast(e)
        canUndo = undos.isNotEmpty()
        canRedo = true
    }

    fun redo() {
        val e = redos.removeLastOrNull() ?: return
        e.removed.forEach(::removeItem)
        e.added.forEach(::addItem)
        undos.addLast(e)
        canUndo = true
        canRedo = redos.isNotEmpty()
    }

    /** Removes a highlight, as one step that undo brings back. */
    fun removeHighlight(id: Highlight) {
        removeItem(id)
        record(Edit(added = emptyList(), removed = listOf(id)))
    }

    /** Sets the note on [target]'s verse running to verse [end]; blank text removes it. */
    fun setNote(target: VerseTarget, text: String, end: Int) {
        user.setNote(target.book, target.chapter, target.verse, maxOf(end, target.verse), text.trim())
        inkChanges++
    }

    /** Bookmarks the verse, or takes its bookmark away; whether it is bookmarked now. */
    fun toggleBookmark(book: Int, chapter: Int, verse: Int): Boolean {
        val had = user.bookmarks().filter { it.book == book && it.chapter == chapter && it.verse == verse }
        had.forEach { user.removeBookmark(it.id) }
        if (had.isEmpty()) user.addBookmark(book, chapter, verse)
        inkChanges++
        return had.isEmpty()
    }

    // ── App updates and usage statistics ──

    /** Whether this is the first start: the install id usage statistics keep is not made yet. */
    val newInstall = !prefs.contains("usageId")

    /** A newer version found by [checkNewVersion], offered in a notice ("" when the store names none); null: none. */
    var newVersion by mutableStateOf<String?>(null)

    /** A store update is being fetched, or is fetched and waits for a restart. */
    var newVersionGetting by mutableStateOf(false)
    var newVersionReady by mutableStateOf(false)

    /** Looks for a newer version where the app came from; null when the last look is less than a day old. */
    fun checkNewVersion(): Job? {
        val now = nowMillis()
        if (now - prefs.getLong("versionChecked", 0L) < VERSION_CHECK_EVERY) return null
        return viewModelScope.launch { runVersionCheck(AppConfig.source, now) }
    }

    /** Offers [found] when it is newer than this build; "" is the store's word that there is an update. */
    fun showNewVersion(found: String?, now: Long) {
        if (found == null || found.isNotEmpty() && !AppUpdates.newer(found, AppConfig.versionName)) return
        newVersion = found
    }

    /** Gets the offered version: a store update is fetched in the app, otherwise [open] shows its page. */
    fun getNewVersion(open: (String) -> Unit) {
        newVersion = null
        val start = AppConfig.startPlayUpdate
        if (AppConfig.source == InstalledFrom.PLAY && start != null) {
            newVersionGetting = true
            start { viewModelScope.launch { finishUpdateApp(this@StudyViewModel) } }
        } else open(if (AppConfig.source == InstalledFrom.APP_STORE) AppUpdates.APP_STORE_PAGE else AppUpdates.DOWNLOAD_PAGE)
    }

    // ── Finding a place: versions, panels side by side, passage cards ──

    /** Whether the version with [code] is read from the internet. */
    fun isOnline(code: String): Boolean = (BibleRepository.ALL.firstOrNull { it.code == code }?.online ?: 0) > 0

    /**
     * Opens a second panel beside the first in the open tab, at its place, in another version on
     * this device when there is one.
     */
    fun openParallel() {
        val tab = tabs.getOrNull(activeTab) ?: return
        if (tab.panels.size > 1) return
        val first = tab.panels[0]
        val other = BibleRepository.ALL.firstOrNull { it.code != first.version }?.code ?: first.version
        tab.panels.add(PanelState(first.book, first.chapter).also {
            it.version = other
            it.topVerse = first.topVerse
            it.pendingVerse = first.topVerse
        })
        activePanel = tab.panels.lastIndex
    }

    /** Closes panel [index] of the open tab; its last panel stays. */
    fun closePanel(index: Int) {
        val tab = tabs.getOrNull(activeTab) ?: return
        if (tab.panels.size < 2 || index !in tab.panels.indices) return
        tab.panels.removeAt(index)
        activePanel = activePanel.coerceAtMost(tab.panels.lastIndex)
    }

    /** Forward again to the place panel [slot] went back from. */
    fun goForward(slot: Int) {
        val p = panels.getOrNull(slot) ?: return
        val to = p.forward.removeLastOrNull() ?: return
        p.back.add(p.here())
        goTo(slot, to.book, to.chapter, to.verse, history = false)
    }

    /** The verse the verse panes were opened for; they show the verse at the top of the page when it is not in the panel's chapter. */
    var paneVerse by mutableStateOf<VerseTarget?>(null)

    /** The passage card showing over the page, or null. */
    var passagePop by mutableStateOf<PassagePop?>(null)

    /**
     * Shows [passage] for reading panel [panel]: as a card over the page when [pop] (at [anchor]
     * in the window, or in its middle), else by going there in the panel.
     */
    fun openPassage(passage: Passage, panel: Int, pop: Boolean, anchor: Offset = Offset.Unspecified) {
        if (panel in panels.indices) activePanel = panel
        if (pop) passagePop = PassagePop(panel, passage, anchor)
        else goTo(panel, passage.book, passage.chapter, passage.verse)
    }

    // ── Study panes ──

    /** The word the word-study pane shows. */
    var studyWord by mutableStateOf<WordStudy?>(null)

    /** Opens [kind] in the open tab's study slot, over the pane there, which shows again when it closes. */
    fun openStudy(kind: PaneKind) {
        tabs.getOrNull(activeTab)?.studies?.apply { remove(kind); add(kind) }
    }

    // ── Content packs ──

    /** The download index, once fetched; null until then. */
    var packsListed by mutableStateOf<List<Packs.Listed>?>(null)

    /** The downloads running now by pack id, and how far each has got (0 to 1). */
    val packRuns = mutableStateMapOf<String, PackRun>()
    val packProgress = mutableStateMapOf<String, Float>()

    /** Why the last download of a pack failed, by pack id. */
    val packProblems = mutableStateMapOf<String, String>()

    /** The updates [checkPackUpdates] found, by pack id, and the job downloading them one by one. */
    val packUpdates = mutableStateMapOf<String, PackUpdate>()
    internal var updateJob: Job? = null

    /** Every update found is in. */
    val updatesDone: Boolean get() = packUpdates.isNotEmpty() && packUpdates.values.all { it.state == UpdateState.DONE }

    /** The share of the updates' bytes that have come. */
    val updateFraction: Float
        get() = packUpdates.values.sumOf { it.got }.toFloat() / packUpdates.values.sumOf { it.listed.size }.coerceAtLeast(1L)

    /** A running download; setting [stop] stops it before its next range. */
    class PackRun {
        @Volatile var stop = false
    }

    /** An update of an installed pack to the listed edition. */
    class PackUpdate(val listed: Packs.Listed) {
        var got by mutableLongStateOf(0L)
        var state by mutableStateOf(UpdateState.WAITING)
    }

    enum class UpdateState { WAITING, DOWNLOADING, INSTALLING, DONE }

    init {
        Lang.code = prefs.getString("language", null) ?: "en"
        viewModelScope.launch(Dispatchers.IO) {
            tidyAndActivatePacks()
            withContext(Dispatchers.Main) { packsChanged++ }
        }
        viewModelScope.launch { checkPackUpdatesAfterDelay() }
    }

    // ── Online Bibles ──

    /** Some online chapter could not be fetched since the last retry. */
    var onlineFailed = false

    /** Why online chapters could not be fetched, by "code book chapter". */
    val onlineProblems = mutableStateMapOf<String, String>()

    /** Goes up as online chapters come in and their text is cleared, so what shows them reads them again. */
    var onlineArrivals by mutableIntStateOf(0)

    /** When a warning about an online chapter last showed. */
    var lastOnlineWarning = 0L

    /** The chapters fetched for cross references, as "code book chapter", each asked for once. */
    val cardFetches: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The API.Bible key given in the settings; blank when the build's own is used. */
    var apiBibleKey by mutableStateOf(prefs.getString("apiBibleKey", null) ?: "")
        private set

    fun changeApiBibleKey(key: String) {
        apiBibleKey = key
        prefs.edit { putString("apiBibleKey", key) }
        ApiBible.key = key.trim().ifEmpty { AppConfig.apiBibleKey }
    }

    /** Adds the online version [info] to this computer's and reads it in panel [panel]. */
    fun addOnlineBible(info: YouVersion.Info, panel: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { addOnlineBible(info) }
                .onSuccess { setVersion(panel, it.code) }
                .onFailure { message = tr("Couldn't add {0}. {1}", info.code, OnlineBible.problem(info.code, it as? Exception ?: Exception(it))) }
        }
    }

    /** Lets go of the text kept of these online versions. */
    fun deleteOnlineBibles(list: List<OnlineBible>) = clearOnlineCache(list)

    /** Asks again for the online chapters that could not be fetched, as when the internet comes back. */
    fun retryOnline() {
        if (!onlineFailed) return
        onlineFailed = false
        synchronized(textsLock) { texts.values.toList() }.forEach { it.retryOnline() }
        onlineProblems.clear()
        cardFetches.clear()
        onlineArrivals++
    }

    /** Lets go of the online chapters kept longer than [ONLINE_KEEP_DAYS] days; how many went. */
    fun expireOnline(): Int {
        // At start no Bible has been opened yet, so the saved versions are read first.
        BibleRepository.load(ctx)
        return countDroppedOnlineBibles(BibleRepository.ALL.filter { it.online > 0 }.mapNotNull { text(it.code).online }, ONLINE_KEEP_DAYS)
    }

    /** Forgets where the verses of a chapter start, read before its text came. */
    internal fun forgetStarts(version: String, book: Int, chapter: Int) = synchronized(starts) { starts.remove("$version $book $chapter") }

    init {
        ApiBible.key = apiBibleKey.trim().ifEmpty { AppConfig.apiBibleKey }
        host.watchNetwork { viewModelScope.launch { retryAndResumeUpdates() } }
        viewModelScope.launch(Dispatchers.IO) { expireOnlineNow() }
    }

    // ── AI chat ──

    /** Whether the AI chat is on: only then do questions, and what they draw on, go to the answering service. */
    var chatOn by mutableStateOf(prefs.getBoolean("chatOn", false))

    /** The conversation, oldest turn first. */
    val chat = mutableStateListOf<ChatEntry>()

    /** A question is out with the answering service. */
    var chatAsking by mutableStateOf(false)

    /**
     * What an answer to [question] may draw on, in the version being read: the verses of the passages
     * the question names (or, naming none, of the chapter being read; up to some 80 verses), the 8 key
     * verses the smart search finds for it, the built-in commentary on those verses, and the study
     * topic it is about.
     */
    fun chatGrounding(question: String): List<AppSource> {
        val version = activeVersion
        val named = RefLinks.find(question, bible.books).map { it.passage }.ifEmpty {
            panels.getOrNull(activePanel)?.takeIf { !Sketch.isSketch(it.book) }
                ?.let { listOf(Passage(it.book, it.chapter, 1, it.chapter, 999)) }.orEmpty()
        }
        val ids = LinkedHashSet<Int>()
        for (p in named) for (c in p.chapter..p.endChapter) {
            if (ids.size >= 80) break
            text(version).chapter(p.book, c).map { VerseId.of(p.book, c, it.verse) }.filterTo(ids) { it in p.startId..p.endId }
        }
        val found = smart.search(question, listOf(text(version)))
        found?.key?.take(8)?.forEach { ids += it.id }
        val verses = ids.mapNotNull { id ->
            val b = VerseId.book(id); val c = VerseId.chapter(id); val v = VerseId.verse(id)
            verseTextNow(version, id).takeIf { it.isNotBlank() }
                ?.let { AppSource(passageLabel(this, Passage(b, c, v, c, v)), "bible:$version/$id", it) }
        }
        val commentary = Commentaries.info("mhcc").name
        val notes = ids.map { it / 1000 }.distinct().flatMap { bc ->
            study.commentary(bc / 1000, bc % 1000).filter { s -> ids.any { it in s.start..s.end } }
        }.distinct().map { s ->
            val at = Passage(VerseId.book(s.start), VerseId.chapter(s.start), VerseId.verse(s.start), VerseId.chapter(s.end), VerseId.verse(s.end))
            AppSource(tr("{0} on {1}", commentary, passageLabel(this, at)), "commentary:mhcc/${s.start}-${s.end}", s.body)
        }
        val topic = found?.topic?.let { listOf(AppSource(tr("{0} (topic)", it.title), "topic:${it.id}", it.body)) }.orEmpty()
        return verses + notes + topic
    }

    /** Asks the answering service [question], grounded on [chatGrounding]; its answer follows the question. */
    fun askChat(question: String): Job? {
        val q = question.trim()
        if (q.isEmpty() || chatAsking || !chatOn) return null
        chat.add(ChatEntry(user = true, text = q))
        chatAsking = true
        return viewModelScope.launch {
            try {
                val answer = background { ChatService.ask(q, chatGrounding(q)) }
                val passages = answer.cited.filter { it.url.startsWith("bible:") }.map { ChatPassage(it.title, it.text) }
                chat.add(ChatEntry(user = false, text = answer.text, passages = passages, sources = answer.cited))
            } catch (e: IOException) {
                message = tr("Couldn't get an answer: {0}", e.message ?: e.toString())
            } finally {
                chatAsking = false
            }
        }
    }

    /**
     * Hides answer [index] behind [REPORTED_NOTE] and gives the `mailto:` uri that reports it, with the
     * question before it, for [reason] and [comment]; null when [index] is no answer.
     */
    fun reportChat(index: Int, reason: String, comment: String): String? {
        val answer = chat.getOrNull(index)?.takeIf { !it.user } ?: return null
        chat[index] = answer.copy(note = REPORTED_NOTE)
        return reportMail(chat.getOrNull(index - 1)?.takeIf { it.user }, answer, reason, comment)
    }

    // ── Google Drive sync ──

    /** The Google account synced with, once looked up; null while signed out. */
    var driveEmail by mutableStateOf<String?>(null)
        private set

    /** What the Sync page's sign-in button hands to the browser sign-in; null when no sign-in is asked for. */
    var driveSignInRequest by mutableStateOf<Any?>(null)
        private set

    /** How the last sync or sign-in went, for the Sync page. */
    var syncStatus by mutableStateOf<String?>(null)
        private set

    @Volatile
    private var driveToken: String? = null
    private val syncLock = Mutex()

    /** Looks up the account signed in with, or asks for a sign-in (the Sync page, while sync is on). */
    fun checkDrive(): Job = viewModelScope.launch(Dispatchers.IO) {
        syncLock.withLock { driveToken(silent = true)?.let { lookUpEmail(it) } }
    }

    /** The browser sign-in is over: [data] carries the token, or nothing when it failed. Syncs at once. */
    fun driveSignedIn(data: Any?): Job? {
        val token = host.drive.tokenFrom(data)
        if (token == null) {
            syncStatus = tr("Couldn't sign in to Google")
            return null
        }
        driveToken = token
        driveSignInRequest = null
        driveSync = true
        return viewModelScope.launch(Dispatchers.IO) {
            syncLock.withLock { lookUpEmail(token) }
            syncDrive(silent = false)
        }
    }

    /** Forgets the account; what is here is all sent again to the next one signed in with. */
    fun signOutDrive(): Job = viewModelScope.launch(Dispatchers.IO) {
        syncLock.withLock {
            host.drive.signOut()
            driveToken = null
            Sync.forget(user.writableDatabase)
            withContext(Dispatchers.Main) { driveEmail = null }
            driveToken(silent = true)
        }
    }

    /** A token for Drive, the one had or a fresh one; null when the person has to sign in, or it failed. */
    private suspend fun driveToken(silent: Boolean): String? {
        driveToken?.let { return it }
        return when (val r = host.drive.authorize()) {
            is DriveSignIn.Result.Token -> r.token.also { driveToken = it }
            is DriveSignIn.Result.NeedsSignIn -> {
                withContext(Dispatchers.Main) { driveEmail = null; driveSignInRequest = r.request }
                syncSays(tr("Sign in with Google to sync"), silent)
                null
            }
            is DriveSignIn.Result.Failed -> null.also { syncSays(r.message, silent) }
        }
    }

    private suspend fun lookUpEmail(token: String) {
        val email = runCatching { DriveStore(token).email() }.getOrNull() ?: return
        withContext(Dispatchers.Main) { driveEmail = email }
    }

    /** One sync with Drive; a token Drive refuses on the way is refreshed once. What came in shows at once. */
    private suspend fun syncDrive(silent: Boolean) = syncLock.withLock {
        fun engine(token: String) = SyncEngine(user.writableDatabase, DriveStore(token), imagesDir, ::sketchesSynced)
        val result = try {
            val token = driveToken(silent) ?: return@withLock
            try {
                engine(token).sync()
            } catch (e: DriveAuthException) {
                driveToken = null
                engine(driveToken(silent) ?: return@withLock).sync()
            }
        } catch (e: IOException) {
            syncSays(tr("Couldn't sync with Google Drive: {0}", e.message.orEmpty()), silent)
            return@withLock
        }
        withContext(Dispatchers.Main) {
            if (result.changed) {
                layers.clear()
                layers.addAll(user.layers())
                inkChanges++
            }
        }
        syncSays(tr("Synced: {0} changes in, {1} out", result.received + result.changedImages, result.sent), silent)
    }

    private suspend fun syncSays(text: String, silent: Boolean) = withContext(Dispatchers.Main) {
        syncStatus = text
        if (!silent) message = text
    }

    // ── Sketch pages, pictures on the page, restoring and importing a Bible ──

    /** The sketch pages, the oldest first. */
    val sketches = mutableStateListOf<Sketch>().apply { addAll(user.sketches()) }

    fun sketchOf(book: Int): Sketch? = sketches.firstOrNull { it.book == book }

    /** Makes a sketch page from [template], with what it puts on the page on the active layer, and opens it in panel [slot]. */
    internal fun newSketch(template: SketchTemplate, slot: Int) {
        val layer = activeLayer() ?: return
        viewModelScope.launch {
            runCatching {
                val drawn = withContext(Dispatchers.IO) { template.items(TemplateEnv(runCatching { LandsMap.load(ctx) }.getOrNull())) }
                val s = withContext(Dispatchers.IO) {
                    user.addSketch(Sketch(0, template.name, template.paper, 0, 0, 0, Sketch.START_HEIGHT, nowMillis()))
                }
                val items = drawn.map { sketchItem(it, s, layer.id, newId()) }
                withContext(Dispatchers.IO) {
                    items.forEach { if (it is InkStroke) user.addStroke(it) else if (it is MarginText) user.saveText(it) }
                }
                s
            }.onSuccess { s ->
                sketches.add(s)
                inkChanges++
                goTo(slot, s.book, 1, 1)
            }.onFailure { message = tr("Couldn't make the sketch page: {0}", it.message) }
        }
    }

    /** A sync changed the sketch pages in [db] (the user store): the list follows it. */
    fun sketchesSynced(db: SqlDb) {
        val now = user.sketches(db)
        viewModelScope.launch(Dispatchers.Main) {
            sketches.clear()
            sketches.addAll(now)
        }
    }

    /** A picture brought in for the page being read (its id, file and height/width), waiting for the page to place it. */
    var insertedPicture by mutableStateOf<Triple<Long, String, Float>?>(null)

    /** Brings in the picture [file] and puts it on the page being read. */
    fun insertImage(file: PickedFile) {
        val id = newId()
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching { InsertImageSaved(this@StudyViewModel, file, id).run() }
            withContext(Dispatchers.Main) {
                r.onSuccess { (name, ratio) -> insertedPicture = Triple(id, name, ratio) }
                    .onFailure { message = tr("Couldn't add the picture: {0}", it.message) }
            }
        }
    }

    /** Copies the picture [uri] into [imagesDir] (made smaller when large) as item [id]'s; its file name and height/width. */
    fun importImage(uri: PickedFile, id: Long): Pair<String, Float> {
        val bytes = host.open(uri).buffer().use { it.readByteArray() }
        val (data, png, ratio) = Pictures.prepare(bytes, PICTURE_SIDE) ?: throw IOException(tr("This file is not a picture"))
        val name = "$id.${if (png) "png" else "jpg"}"
        imagesDir.mkdirs().resolve(name).writeBytes(data)
        return name to ratio
    }

    /**
     * Replaces everything with the backup [file], after keeping a safety copy of what is here;
     * the layers, sketch pages and pages follow the restored store, and undo starts afresh.
     */
    fun restore(file: PickedFile) {
        viewModelScope.launch(Dispatchers.IO) {
            val r = runCatching {
                DataSafety.save(ctx, ctx.getDatabasePath("userdata.db"), imagesDir, appBackupDir, "${DataSafety.PREFIX}restore-${today()}.zip")
            }.fold({ restoreBackup(file) }, { Result.failure(it) })
            val restored = r.map { user.sketches() }
            withContext(Dispatchers.Main) {
                r.onSuccess { (back, _) ->
                    synchronized(textsLock) { texts.clear() }
                    layers.clear()
                    layers.addAll(back)
                    sketches.clear()
                    sketches.addAll(restored.getOrDefault(emptyList()))
                    undos.clear()
                    redos.clear()
                    canUndo = false
                    canRedo = false
                    inkChanges++
                    message = tr("Restored from the backup")
                }.onFailure { message = tr("Couldn't restore: {0}", it.message) }
            }
        }
    }

    /** A Bible is being brought in; [importStatus] says how far it is. */
    var importing by mutableStateOf(false)
    var importStatus by mutableStateOf("")

    /** Builds the study data of the Bible [code] in its database [db], from what [parsed] marks. */
    fun buildStudy(db: SqlDb, code: String, parsed: BibleImport.Parsed?) {
        setImportStatusIfImporting(tr("Building the study data of {0}…", code))
        ImportStudy.build(db, code, parsed) { b, c -> study.paragraphStarts(BibleRepository.KJV.code, b, c) }
    }

    /** Brings in the Bible in [files] as version [code], then reads it in the active panel. */
    fun importBible(files: List<PickedFile>, code: String, name: String, copyright: String) {
        if (importing || files.isEmpty()) return
        importing = true
        importStatus = tr("Reading the files…")
        viewModelScope.launch(Dispatchers.IO) {
            val r = if (BibleRepository.BUNDLED.any { it.code.equals(code, ignoreCase = true) }) {
                Result.failure(IllegalArgumentException(tr("{0} is a Bible here already", code)))
            } else importBibleResult(files.map { host.displayName(it) ?: it.id }, { host.open(files[it]) }, code, name, copyright)
            withContext(Dispatchers.Main) {
                importing = false
                r.onSuccess { v ->
                    setVersion(activePanel, v.code)
                    message = tr("{0} is ready to read", v.name)
                }.onFailure { message = tr("Couldn't import the Bible: {0}", it.message) }
            }
        }
    }

    init {
        // Bibles brought in without study data (by an older version, or with a language pack) get it now.
        viewModelScope.launch(Dispatchers.IO) {
            importTodo(BibleRepository.ALL.filter { it.imported && it.online == 0 })
            withContext(Dispatchers.Main) { importing = false }
        }
    }

    // ── Backup, export and sync ──

    /** Where the pictures put on pages are kept. */
    val imagesDir: Path get() = ctx.filesDir.resolve("images")

    /** Where automatic backups go when no folder was picked for them. */
    val appBackupDir: Path get() = DataSafety.backupDir(ctx)

    /** A page export the reading page is asked to write. */
    var exportRequest by mutableStateOf<ExportRequest?>(null)

    /** The name an export of the page being read is offered under. */
    fun exportName(): String = panels.getOrNull(activePanel)?.let { "${bookLabel(it.book)} ${it.chapter}" } ?: tr("Page")

    /**
     * Writes a backup zip to [out]: the user database (its log folded in first), the pictures
     * put on pages, and the Bibles brought in (`bibles/`).
     */
    fun writeBackup(out: Sink) {
        user.writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        out.buffer().use { sink ->
            val zip = Zip.Writer(sink)
            zip.putEntry("userdata.db", fs.source(ctx.getDatabasePath("userdata.db")))
            imagesDir.listFiles()?.filter { it.isFile() }?.forEach { zip.putEntry("images/${it.name}", fs.source(it)) }
            val bibles = ctx.filesDir.resolve("bibles")
            if (bibles.isDirectory()) fs.listRecursively(bibles).filter { it.isFile() }.forEach {
                zip.putEntry("bibles/" + it.relativeTo(bibles).toString().replace('\\', '/'), fs.source(it))
            }
            zip.finish()
        }
    }

    fun backup(file: PickedFile) {
        viewModelScope.launch(Dispatchers.IO) {
            val ok = backupOk(file)
            withContext(Dispatchers.Main) { message = if (ok) tr("Backup saved") else tr("Couldn't save the backup") }
        }
    }

    /** Starts the automatic backup when one is switched on and its time has come; its job, or null. */
    fun autoBackupIfDue(): Job? {
        val every = autoBackupEvery
        val folder = autoBackupFolder
        val now = nowMillis()
        if (every == AutoBackup.OFF || now - prefs.getLong("autoBackupAt", 0L) < every.days * 86_400_000L) return null
        prefs.edit { putLong("autoBackupAt", now) }
        return viewModelScope.launch(Dispatchers.IO) {
            autoBackup(folder, "bible-study-auto-${today()}.zip")
        }
    }

    /** Syncs with Google Drive when sync is switched on; its job, or null when it is off. */
    fun syncNow(silent: Boolean = false): Job? {
        if (!driveSync) return null
        return viewModelScope.launch(Dispatchers.IO) { syncDrive(silent) }
    }

    /** The window's keys: Ctrl+F searches, Ctrl+Z undoes and Ctrl+Shift+Z redoes, Alt+Left and Alt+Right turn the chapter. */
    fun onKeyEvent(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        when {
            (e.isCtrlPressed || e.isMetaPressed) && e.key == Key.F -> searchRequested = true
            (e.isCtrlPressed || e.isMetaPressed) && e.key == Key.Z && e.isShiftPressed -> redo()
            (e.isCtrlPressed || e.isMetaPressed) && e.key == Key.Z -> undo()
            e.isAltPressed && e.key == Key.DirectionLeft -> stepChapter(activePanel, -1)
            e.isAltPressed && e.key == Key.DirectionRight -> stepChapter(activePanel, 1)
            else -> return false
        }
        return true
    }

    init {
        // Making the first repository reads the list of Bibles brought in, which ALL then holds.
        text(BibleRepository.KJV.code)
        val saved = prefs.getString("workspace", null)?.let { Workspace.fromJson("current", it) }
        saved?.tabs(::validPlace)?.let { tabs.addAll(it) }
        if (tabs.isEmpty()) tabs.add(TabState(listOf(PanelState(1, 1).also { it.version = lastBibleVersion })))
        activeTab = (saved?.active ?: 0).coerceIn(0, tabs.lastIndex)
        // The last place read wins over the saved layout, which is only written on leaving.
        user.lastRead()?.let { r ->
            val (b, c, _) = validPlace(r.book, r.chapter, activeVersion)
            panels.firstOrNull()?.let { p -> p.book = b; p.chapter = c; p.topVerse = r.verse; p.pendingVerse = r.verse }
        }
        // Usage statistics stay off until switched on in the settings.
        if (!prefs.contains("usageStats")) prefs.edit { putBoolean("usageStats", false) }
        Usage.start(prefs)
        viewModelScope.launch { trackAppOpen() }
        viewModelScope.launch { checkNewVersionAfterDelay() }
    }

    companion object {
        /** Reading stops counting after this long without input. */
        const val READING_IDLE = 120_000L

        /** [refs] with their previews read from [repo]'s text; a verse it lacks keeps the preview it had. */
        fun crossRefsInPreviews(refs: List<CrossRef>, repo: BibleRepository): List<CrossRef> =
            refs.map { r -> repo.verseText(r.toStart)?.takeIf { it.isNotEmpty() }?.let { r.copy(preview = it) } ?: r }

        /** The longest side a picture put on a page is kept at, in px. */
        const val PICTURE_SIDE = 1600

        /** How many gestures undo can take back. */
        const val UNDO_STEPS = 100
        val PEN_COLORS = intArrayOf(0xFF222222.toInt(), 0xFF1565C0.toInt(), 0xFFC62828.toInt(), 0xFF2E7D32.toInt(), 0xFF6A1B9A.toInt())
        val HIGHLIGHT_COLORS = intArrayOf(0xFFFFE066.toInt(), 0xFF9BE38F.toInt(), 0xFFFFA8C5.toInt(), 0xFF8FD3FF.toInt(), 0xFFFFC078.toInt())
        val LAYER_COLORS = intArrayOf(0xFF1565C0.toInt(), 0xFFC62828.toInt(), 0xFF2E7D32.toInt(), 0xFFEF6C00.toInt(), 0xFF6A1B9A.toInt())
        /** How long after one look for a newer version the next may be. */
        const val VERSION_CHECK_EVERY = 86_400_000L
    }
}
