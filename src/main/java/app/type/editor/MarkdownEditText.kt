/*
 * Keeps a markdown buffer styled and structured as the user types, and lets very long documents be
 * edited through a window of their text. Each change passes through the watcher: it records undo
 * history unless the buffer is being loaded or shifted, collects a dirty range, and once the
 * change ends restyles that range and may splice in a block continuation after a typed newline.
 * Long documents are split by prepare into a styled middle plus plain before and after strings.
 * load or replaceWindow installs them, and scroll changes post maybeShift, which moves chunks
 * across the window edges. Scroll position, range and headings are reported in whole-document
 * pixels, and text outside the buffer is placed by a pixel-per-character estimate.
 */
package app.type.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Gravity
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import app.type.markdown.DocumentWindow
import app.type.markdown.MarkdownEdits
import app.type.markdown.MdxHighlighter
import app.type.markdown.SyntaxHighlighter
import app.type.markdown.TextEdit

import kotlin.math.min

/**
 * EditText for markdown: incremental syntax highlighting, block continuation on Enter,
 * edit history, its own fling, and windowed editing of very long documents.
 */
class MarkdownEditText(context: Context) : EditText(context), ScrollTarget {

    // === Theming ========================================================================

    /** Setting it restyles the whole document. */
    var highlighter: SyntaxHighlighter = MdxHighlighter()
        set(value) {
            field = value
            // restyleAll resets the stored signature, so the whole buffer is retokenized with the
            // new highlighter.
            restyleAll()
        }

    var spanTheme = SpanTheme(EditorColors.Light, codeTypeface = null)
        set(value) {
            field = value
            // Chrome first, then spans; both read the new theme.
            applyChrome()
            restyleAll()
        }

    fun setTheme(colors: EditorColors, codeTypeface: Typeface?) {
        // Colors compare by equality but the typeface by identity, so an equal theme costs no full
        // restyle.
        if (colors == spanTheme.colors && codeTypeface === spanTheme.codeTypeface) return
        spanTheme = SpanTheme(colors, codeTypeface)
    }

    private fun applyChrome() {
        val c = spanTheme.colors
        setTextColor(c.text)        // syntax colors come from spans
        setHintTextColor(c.syntax)
        highlightColor = c.selection
        // textCursorDrawable can only be set from API 29; older devices keep the default cursor.
        if (Build.VERSION.SDK_INT >= 29) { // cursor in the accent color
            val density = resources.displayMetrics.density
            textCursorDrawable = (GradientDrawable().apply {
                setColor(c.accent)
                // A 2.5 by 20 dp bar; at density 3 that is 7 by 60 px, since 7.5 truncates to 7.
                setSize((2.5f * density).toInt(), (20f * density).toInt())
            })
        }
    }

    /** Code mode: code-style continuation on Enter, no headings, no spell check. */
    var codeMode: Boolean = false

    /** Continue lists and blocks on Enter in prose. */
    var listContinuation: Boolean = true

    var popupActions: List<EditorAction> = EditorAction.DEFAULT_POPUP

    var onPopupAction: ((EditorAction) -> Unit)? = null

    /**
     * Called after user edits and block continuations, but not while loading or shifting;
     * applyDocumentEdit calls it itself after rebuilding the window.
     */
    var onContentChanged: ((Editable) -> Unit)? = null

    /**
     * Set by startActionMode and cleared by onActionModeFinished; while non-null, maybeShift moves
     * no text.
     */
    internal var selectionPopup: TypeActionMode? = null; private set

    val history = EditHistory()

    /**
     * Structure signature of the last full tokenization; Int.MIN_VALUE marks it unknown, so the
     * next restyle compares unequal and retokenizes everything.
     */
    private var signature = Int.MIN_VALUE
    private var dirtyStart = -1  // touched region since the last flush; -1 = nothing dirty yet
    private var dirtyEnd = -1
    private var loading = false  // the whole buffer is being replaced and styled by the loader
    /**
     * True while a continuation edit is applied, so its own inserted newline is not taken as a new
     * Enter.
     */
    private var continuing = false

    /** Caret offset right after a typed newline; -1 otherwise. */
    private var newlineCaret = -1

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Loading and shifting replace buffer text that the user did not type, so it stays out
            // of the undo history.
            if (!this@MarkdownEditText.loading && !this@MarkdownEditText.shifting) {
                this@MarkdownEditText.history.beforeChange(s, start, count)
            }
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!this@MarkdownEditText.loading && !this@MarkdownEditText.shifting) {
                this@MarkdownEditText.history.afterChange(s, start, before, count)
            }
            // The dirty range is the union of all changes before afterTextChanged, ending at start
            // + count, the new text's end; changes at 10..12 then 5..6 give 5..12.
            dirtyStart = if (dirtyStart < 0) start else min(dirtyStart, start)
            dirtyEnd = maxOf(dirtyEnd, start + count)
            // A typed newline means the text grew by exactly one char and the last inserted char
            // is '\n': Enter at 40 gives start 40, before 0, count 1, so the caret is 41. A
            // replace of "word" by "word\n" counts too.
            newlineCaret = if (
                !continuing && !shifting &&
                !this@MarkdownEditText.history.isApplying &&
                count - before == 1 && count > 0 && s[start + count - 1] == '\n'
            ) {
                start + count
            } else {
                -1
            }
        }

        override fun afterTextChanged(s: Editable) {
            // Dirty state is dropped so nothing stale carries into the next user edit.
            if (loading) { // the loader styles the whole buffer itself
                dirtyStart = -1
                dirtyEnd = -1
                newlineCaret = -1
                return
            }
            val start = dirtyStart
            val end = dirtyEnd
            dirtyStart = -1
            dirtyEnd = -1
            // start stays -1 when no onTextChanged ran since the last flush.
            if (start >= 0) {
                // Restyle exactly the touched region: O(edit), not O(document), per keystroke.
                restyle(s, start, end)
            }
            val caret = newlineCaret
            newlineCaret = -1
            // Continue the block after a typed newline, in the same undo step as the Enter.
            if (caret >= 0 && (listContinuation || codeMode) && selectionStart == caret) {
                val text = s.toString()
                val edit = if (codeMode) MarkdownEdits.continueCode(text, caret)
                else MarkdownEdits.continueBlock(text, caret)
                if (edit != null) {
                    // The nested replace runs this watcher again, which restyles the inserted
                    // text; joining keeps that insert in the Enter's undo step.
                    continuing = true
                    history.joining = true
                    // The finally clears both flags even if the edit throws, so later typing is
                    // not merged or ignored.
                    try { applyEdit(edit, sealHistory = false) } finally { continuing = false; history.joining = false }
                }
            }
            if (!loading && !shifting) onContentChanged?.invoke(s)
        }
    }

    init {
        // Not focusable until the first touch or click, which onTouchEvent and performClick switch
        // on.
        setFocusableInTouchMode(false) // becomes focusable once touched
        background = null
        gravity = Gravity.TOP or Gravity.START
        setInputType(
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        )
        // Keeps the IME from replacing the view with a fullscreen extract editor.
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        setHorizontallyScrolling(false)
        isVerticalScrollBarEnabled = true
        overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        includeFontPadding = false
        addTextChangedListener(watcher)
        applyChrome()
    }

    /**
     * Initialized after the super constructor has already called onTextChanged, which is why that
     * override checks it for null.
     */
    private val fling = FlingHandler(context, this)

    /** Replace the whole document; past the window length only a window around [selection]
     *  is put into the buffer. */
    fun load(content: String, selection: Int = 0) = load(prepare(content, selection), selection)

    /** Tokenize + span a document, or, past the window length, the window around [around].
     *  The spans equal restyle()'s, so the structure signature stays valid after load. */
    fun prepare(content: String, around: Int = 0): Prepared {
        // Captured once so Prepared records which highlighter and theme made its spans; load
        // compares them by identity.
        val hl = highlighter
        val theme = spanTheme
        // Up to WINDOW_LENGTH the window is the whole text: a 100_000 char document gives
        // 0..99_999, so framed is content itself and before and after are empty.
        val window = if (content.length > WINDOW_LENGTH) {
            DocumentWindow.around(content, around)
        } else {
            content.indices
        }
        // The whole-content case reuses the string instead of copying it.
        val framed =
            if (window.first == 0 && window.last + 1 == content.length) {
                content
            } else {
                content.substring(window.first, window.last + 1)
            }
        val text = SpannableStringBuilder(framed)
        val parsed = hl.highlight(text, 0, text.length)
        for (t in parsed.tokens) {
            for (span in theme.spansFor(t.kind)) {
                text.setSpan(span, t.start, t.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // For empty content the window is 0..-1, so before is substring(0, 0) and after is
        // substring(0), both empty.
        return Prepared(
            text, hl.structureSignature(text), hl, theme,
            before = content.substring(0, window.first),
            after = content.substring(window.last + 1)
        )
    }

    fun load(prepared: Prepared, selection: Int = 0) {
        // While loading, the watcher skips history, restyling and continuation, and
        // afterTextChanged only clears the dirty state.
        loading = true
        try {
            setWindow(prepared)
            text = prepared.text
        } finally {
            loading = false
        }
        // Old undo offsets refer to the replaced buffer, so history starts over.
        history.clear()
        // If the highlighter or theme changed since prepare, the prepared spans are stale and the
        // buffer is restyled in full.
        if (prepared.highlighter === highlighter && prepared.theme === spanTheme) {
            signature = prepared.signature
        } else {
            restyleAll()
        }
        // selection is a document offset: 150_000 with a 140_000 char prefix puts the caret at
        // buffer offset 10_000.
        setSelection((selection - before.length).coerceIn(0, text.length))
    }

    /**
     * Spell check as an input-type flip; always off in code mode. Keeps the selection
     * across the input-type change.
     */
    fun setSpellCheck(enabled: Boolean) {
        val base = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            // Code mode drops sentence capitalization.
            if (codeMode) 0 else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        val wanted = if (enabled && !codeMode) base
        else base or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Leaves the input type alone if nothing changes; otherwise the selection is saved so it
        // can be put back after the flip.
        if (getInputType() == wanted) return
        val start = selectionStart
        val end = selectionEnd
        inputType = wanted
        setSelection(start.coerceIn(0, text.length), end.coerceIn(0, text.length))
    }

    /**
     * Apply a single spliced edit as one replace. [sealHistory] = false keeps it in the
     * same undo step as the change before it.
     */
    fun applyEdit(edit: TextEdit, sealHistory: Boolean = true) {
        val buffer = text ?: return
        // Sealing before and after makes the edit its own undo step; with sealHistory false it
        // joins the preceding change.
        if (sealHistory) history.seal()
        // Offsets are clamped to the buffer, so out-of-range edits are trimmed rather than thrown.
        buffer.replace(
            edit.start.coerceIn(0, buffer.length),
            edit.end.coerceIn(0, buffer.length),
            edit.text
        )
        if (sealHistory) history.seal()
        setSelection(
            edit.selectionStart.coerceIn(0, buffer.length),
            edit.selectionEnd.coerceIn(0, buffer.length)
        )
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // The listener gets document offsets; moves caused by loading or shifting are not
        // reported.
        if (!shifting && !loading) onSelectionChangedListener?.invoke(before.length + selStart, before.length + selEnd)
    }

    /** Paste as plain text; select-all first pulls the whole document into the buffer. */
    override fun onTextContextMenuItem(id: Int): Boolean {
        // Paste is routed to pasteAsPlainText, so copied styling never enters the buffer and only
        // this class's spans remain.
        if (id == android.R.id.paste) return super.onTextContextMenuItem(android.R.id.pasteAsPlainText)
        // Expanding first lets select-all cover the whole document, not only the window.
        if (id == android.R.id.selectAll && windowed) expandWindow()
        return super.onTextContextMenuItem(id)
    }

    fun restyleAll() {
        val buffer = text ?: return
        // Restyling 0..length with an unknown signature retokenizes the whole buffer.
        signature = Int.MIN_VALUE
        restyle(buffer, 0, buffer.length)
    }

    private fun restyle(s: Editable, start0: Int, end0: Int) {
        val start = start0.coerceIn(0, s.length)
        val end = end0.coerceIn(start, s.length)
        // Retokenize the whole document when the structure signature moved.
        var regionStart = start
        var regionEnd = end
        // When the structure signature changed, spans anywhere may be wrong, so the region grows
        // to the whole buffer.
        val signature = highlighter.structureSignature(s)
        if (signature != this.signature) {
            this.signature = signature
            regionStart = 0
            regionEnd = s.length
        }
        // Widen to whole tokens (MdSpan), iterating to a fixpoint.
        var region = highlighter.highlight(s, regionStart, regionEnd)
        // Grows the region until no MdSpan overlapping it reaches past its edges: an edit at
        // 120..130 inside a token at 100..150 rehighlights 100..150, then stops.
        while (true) {
            var wideStart = region.start
            var wideEnd = region.end
            for (span in s.getSpans(region.start, region.end, MdSpan::class.java)) {
                wideStart = min(wideStart, s.getSpanStart(span))
                wideEnd = maxOf(wideEnd, s.getSpanEnd(span))
            }
            if (wideStart >= region.start && wideEnd <= region.end) break
            region = highlighter.highlight(s, wideStart, wideEnd)
        }
        // Only spans wholly inside the final region are removed; the new tokens replace them.
        for (span in s.getSpans(region.start, region.end, MdSpan::class.java)) {
            val spanStart = s.getSpanStart(span)
            val spanEnd = s.getSpanEnd(span)
            if (spanStart >= region.start && spanEnd <= region.end) s.removeSpan(span)
        }
        val theme = spanTheme
        for (t in region.tokens) {
            for (span in theme.spansFor(t.kind)) {
                s.setSpan(span, t.start, t.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /** A highlighted window of a document; load() applies it. */
    class Prepared(
        internal val text: SpannableStringBuilder,
        internal val signature: Int,
        internal val highlighter: SyntaxHighlighter,
        internal val theme: SpanTheme,
        internal val before: String = "",
        internal val after: String = "",
    )

    // === Touch, scrolling and headings ==================================================

    var onSelectionChangedListener: ((Int, Int) -> Unit)? = null

    /**
     * Fired on scroll changes, after text changes (posted), on size changes and on the first
     * layout after a text change.
     */
    override var onScrollStateChanged: (() -> Unit)? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The first touch makes the view focusable so this same gesture can focus it.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !isFocusableInTouchMode) setFocusableInTouchMode(true)
        // FlingHandler decides whether TextView's own handling sees the event.
        return fling.onTouch(event) { super.onTouchEvent(it) }
    }

    /**
     * fling is non-null by type but still null during the super constructor's call.
     */
    @Suppress("SENSELESS_COMPARISON")
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Called from the super constructor, before the fling handler exists.
        if (fling != null && !shifting) fling.stop()
        headingCache = null
        headingsDirty = true
        // Posted so the listener runs after the change and its layout have settled.
        if (onScrollStateChanged != null) post { onScrollStateChanged?.invoke() }
    }

    override fun computeScroll() {
        super.computeScroll()
        // step requests the next animation frame itself while the fling runs.
        fling.step()
    }

    internal val isFlinging: Boolean get() = fling.isFlinging

    override fun onScrollChanged(horiz: Int, vert: Int, oldHoriz: Int, oldVert: Int) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert)
        onScrollStateChanged?.invoke()
        // shiftQueued folds a burst of scroll changes into one posted maybeShift.
        if (windowed && !this.shiftQueued) {
            this.shiftQueued = true
            // Post, don't shift inside the scroll callback.
            post {
                shiftQueued = false
                maybeShift()
            }
        }
    }
    private var shiftQueued = false

    /**
     * Document pixels: a 30_000 char prefix at 0.5 px per char adds 15_000, so scrollY 400 reports
     * 15_400.
     */
    override val scrollPosition: Int get() = virtualTop() + scrollY
    /**
     * Adds the estimated height of the text outside the buffer to the buffer's real scroll range.
     */
    override fun maxScroll(): Int = fling.maxScroll() + virtualTop() + virtualBelow()
    override val viewportHeight: Int get() = height

    override fun stopFling() {
        fling.stop()
    }

    override fun scrollToY(y: Int) {
        fling.stop()
        if (windowed) {
            val local = y - virtualTop()
            // The target is past the buffer's own scroll range.
            if (local !in 0..fling.maxScroll()) {
                // Outside the window: rebuild the window around the target first.
                val at = (y / pxPerChar()).toInt().coerceIn(0, documentLength)
                val prepared = prepare(fullText(), at)
                // The selection is kept if the new window contains it, and the caret is not
                // scrolled into view.
                replaceWindow(prepared, documentSelectionStart, documentSelectionEnd, keepCursorInView = false)
                scrollTo(scrollX, (y - virtualTop()).coerceIn(0, fling.maxScroll()))
                return
            }
        }
        // Inside the window only the local offset is needed, clamped to the buffer's range.
        val target = (y - virtualTop()).coerceIn(0, fling.maxScroll())
        if (target != scrollY) scrollTo(scrollX, target)
    }

    /** ATX headings with their layout y, cached until the text, size or layout changes. */
    private var headingCache: List<ScrollHeading>? = null

    override fun headings(): List<ScrollHeading> {
        headingCache?.let { return it }
        // In windowed mode headings come from windowedHeadings and include estimated positions
        // outside the buffer.
        if (windowed) return windowedHeadings().also { headingCache = it }
        val l = layout ?: return emptyList()
        val text = text?.toString() ?: return emptyList()
        if (codeMode) return emptyList<ScrollHeading>().also { headingCache = it }
        // Skips front matter and fenced code blocks.
        val found = ArrayList<ScrollHeading>()
        var offset = 0
        // Front matter only counts when the text starts with a delimiter line; either delimiter
        // then closes it on a later line.
        var frontMatter = text.startsWith("---\n") || text.startsWith("+++\n")
        var fence: String? = null
        for ((index, line) in text.split('\n').withIndex()) {
            val trimmed = line.trimStart()
            if (frontMatter) {
                if (index > 0 && (line == "---" || line == "+++")) frontMatter = false
            } else if (fence != null) {
                // A fence closes on a line whose trimmed start matches the opening three chars, so
                // ``` does not close ~~~.
                if (trimmed.startsWith(fence)) fence = null
            } else if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
                fence = trimmed.take(3)
            } else {
            // One to six hashes, a space or tab, then the title without trailing spaces or hashes:
            // "## Setup ##" yields "Setup", while "#Setup" is not a heading.
            Regex("""^#{1,6}[ \t]+(.+?)[ \t#]*$""").find(line)?.let { match ->
                val top = l.getLineTop(l.getLineForOffset(offset))
                found.add(ScrollHeading(match.groupValues[1], top))
            }
            }
            // The +1 counts the '\n' that split removed, keeping offset in step with the buffer.
            offset += line.length + 1
        }
        headingCache = found
        return found
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        headingCache = null
        // A new width rewraps lines, so the average height per char must be measured again.
        charHeight = 0f // rewrap: the pixel-per-character estimate is stale
        // Let the parent re-clamp its scroll state once the new height is in place.
        onScrollStateChanged?.invoke()
    }

    private var headingsDirty = true

    /** First layout after a text change: drop the cached headings and notify the parent. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Runs after a text change has been laid out, so listeners read heading positions from the
        // new layout.
        super.onLayout(changed, left, top, right, bottom)
        if (headingsDirty) {
            headingsDirty = false
            headingCache = null
            onScrollStateChanged?.invoke()
        }
    }

    /**
     * Clicks not made by touch also make the view focusable.
     */
    override fun performClick(): Boolean {
        if (!isFocusableInTouchMode) setFocusableInTouchMode(true)
        return super.performClick()
    }

    // === Windowed prose =================================================================

    private var charHeight = 0f // px per character, measured from the current layout

    // True while the window moves text into or out of the buffer.
    private var shifting = false

    // One-shot: the next paint skips bringPointIntoView. Cleared after one draw
    // so later edits keep their native autoscroll.
    private var suppressBringIntoView = false

    // Document text before and after the buffer.
    private var before = ""
    private var after = ""
    private var windowed = false
    /**
     * Headings outside the buffer: those above keep document offsets, those below are rebased to
     * the window's end; cleared when the window or buffer edge moves.
     */
    private var outside: Pair<List<Pair<String, Int>>, List<Pair<String, Int>>>? = null

    val isWindowed get() = windowed
    val documentLength get() = before.length + (text?.length ?: 0) + after.length

    /**
     * selectionStart is -1 without a selection, hence the clamp.
     */
    val documentSelectionStart get() = before.length + selectionStart.coerceAtLeast(0)

    val documentSelectionEnd get() = before.length + selectionEnd.coerceAtLeast(0)

    fun fullText(): String {
        val body = text?.toString() ?: ""
        // Builds a full copy of the document on each call.
        return if (windowed) before + body + after else body
    }

    private fun setWindow(p: Prepared) {
        before = p.before
        after = p.after
        // Windowed means some text lies outside the buffer on at least one side.
        windowed = p.before.isNotEmpty() || p.after.isNotEmpty()
        charHeight = 0f
        outside = null
        headingCache = null
    }

    /**
     * Average layout height per buffer char: 24_000 px over 60_000 chars gives 0.4. The fallback
     * of 1 is not cached, so a later call measures again.
     */
    private fun pxPerChar(): Float {
        if (charHeight <= 0f) {
            val l = layout
            val len = text?.length ?: 0
            if (l == null || len == 0 || l.height == 0) return 1f // nothing measured yet
            charHeight = l.height.toFloat() / len
        }
        return charHeight
    }

    private fun virtualTop(): Int = if (windowed) (before.length * pxPerChar()).toInt() else 0
    private fun virtualBelow(): Int = if (windowed) (after.length * pxPerChar()).toInt() else 0

    /** Logical full-document view over prefix+window+suffix for boundary safety checks
     *  without rematerializing the whole prefix/suffix in memory every shift. */
    private fun document(): CharSequence {
        val head = before
        val body = text ?: ""
        val tail = after
        // Reads by index across prefix, buffer and suffix without joining them; subSequence copies
        // only the requested range, but toString builds the full text.
        return object : CharSequence {
            override val length: Int get() = head.length + body.length + tail.length

            override fun get(index: Int): Char = when {
                index < head.length -> head[index]
                index < head.length + body.length -> body[index - head.length]
                else -> tail[index - head.length - body.length]
            }

            override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
                StringBuilder(endIndex - startIndex).also { builder ->
                    for (index in startIndex until endIndex) builder.append(get(index))
                }

            override fun toString(): String = this@MarkdownEditText.fullText()
        }
    }

    /** Moves text across the window edge once the scroll nears it. */
    private fun maybeShift() {
        // No shift while one is running or while a selection or its popup exists.
        if (!windowed || shifting || hasSelection() || selectionPopup != null) return
        val t = text ?: return
        val l = layout ?: return
        val screen = height.coerceAtLeast(1)
        // Three screens of margin: at height 2000 and layout height 50_000, text is pulled from
        // the suffix once scrollY passes 42_000.
        val margin = screen * 3
        val bottom = l.height
        // The suffix is checked first; the prefix is only pulled when the suffix needs nothing.
        if (after.isNotEmpty() && scrollY + screen > bottom - margin) {
            takeFromAfter(t)
        } else if (before.isNotEmpty() && scrollY < margin) {
            takeFromBefore(t)
        }
    }

    /**
     * suppressBringIntoView keeps the next paint from scrolling to the caret after the buffer edge
     * moves; caches are cleared after every shift.
     */
    private inline fun shift(block: () -> Unit) {
        shifting = true
        suppressBringIntoView = true
        try {
            block()
        } finally {
            shifting = false
        }
        outside = null
        headingCache = null
    }

    private fun takeFromAfter(t: Editable) {
        // The chunk ends at a line start at or after 20_000 chars; a split of 0 takes the whole
        // suffix instead of moving nothing.
        var split = DocumentWindow.lineStartAtOrAfter(after, min(SHIFT_CHUNK, after.length))
        if (split == 0) split = after.length
        val chunk = after.substring(0, split)
        after = after.substring(split)
        shift { t.append(chunk) }
        if (t.length <= BUFFER_LIMIT) return
        // Too long: drop text from the top into the prefix.
        val cut = DocumentWindow.safeStart(document(), before.length + t.length - BUFFER_KEEP) - before.length
        if (cut > 0 && mayLetGo(0, cut, t)) {
            val l = layout ?: return
            // Height of the lines about to leave, measured before the delete; scrolling up by it
            // keeps the same text on screen.
            val h = l.getLineTop(l.getLineForOffset(cut))
            val removed = t.subSequence(0, cut).toString()
            shift { t.delete(0, cut) }
            before += removed
            // History is told that offsets moved by -cut and of the new buffer length.
            history.shift(-cut, t.length)
            scrollTo(scrollX, (scrollY - h).coerceAtLeast(0))
            // A running fling restarts from the new scroll position.
            fling.shiftBy(-h)
        }
    }

    private fun takeFromBefore(t: Editable) {
        // The chunk starts about 20_000 chars back, adjusted by safeStart; an empty chunk leaves
        // everything unchanged.
        val from = DocumentWindow.safeStart(document(), (before.length - SHIFT_CHUNK).coerceAtLeast(0))
        val chunk = before.substring(from)
        if (chunk.isEmpty()) return
        before = before.substring(0, from)
        shift { t.insert(0, chunk) }
        history.shift(chunk.length, t.length)
        val l = layout ?: return
        // Height of the inserted lines, read after the insert; scrolling down by it keeps the view
        // still.
        val h = l.getLineTop(l.getLineForOffset(chunk.length))
        scrollTo(scrollX, scrollY + h)
        fling.shiftBy(h)
        if (t.length <= BUFFER_LIMIT) return
        // Too long: drop text from the bottom into the suffix.
        val cut = DocumentWindow.lineStartAtOrAfter(t, BUFFER_KEEP)
        if (cut < t.length && mayLetGo(cut, t.length, t)) {
            val removed = t.subSequence(cut, t.length).toString()
            shift { t.delete(cut, t.length) }
            after = removed + after
            history.shift(0, t.length)
        }
    }

    /** Whether [from, to) may leave the buffer: not while it holds the focused caret, unless
     *  the buffer has grown too long, in which case the keyboard closes and focus goes. */
    private fun mayLetGo(from: Int, to: Int, t: Editable): Boolean {
        // Without focus the caret may leave the buffer freely.
        if (!isFocused) return true
        val cursorInside = selectionEnd in from..to || selectionStart in from..to
        if (!cursorInside) return true
        // Below FORCED_RELEASE a range holding the caret stays, so the buffer can grow past
        // BUFFER_LIMIT until then.
        if (t.length < FORCED_RELEASE) return false
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
        clearFocus()
        return true
    }

    /** Pulls the whole document into the buffer. */
    private fun expandWindow() {
        val t = text ?: return
        val top = before
        val rest = after
        // Both sides enter in one shift, so history and listeners ignore the insert.
        shift {
            t.insert(0, top)
            t.append(rest)
        }
        before = ""
        after = ""
        windowed = false
        // History learns that offsets moved by the prefix length.
        history.shift(top.length, t.length)
        val l = layout ?: return
        // Scrolls down by the prefix's new height so the view stays on the same text.
        scrollTo(scrollX, scrollY + l.getLineTop(l.getLineForOffset(top.length)))
    }

    private fun replaceWindow(prepared: Prepared, selStart: Int, selEnd: Int, keepCursorInView: Boolean) {
        val t = text ?: return
        // Set before the replace so the caret is not scrolled into view on the next paint.
        if (!keepCursorInView) suppressBringIntoView = true
        loading = true
        try {
            setWindow(prepared)
            // Replaces the contents inside the existing buffer; loading keeps it out of history
            // and dirty tracking.
            t.replace(0, t.length, prepared.text)
        } finally {
            loading = false
        }
        history.clear()
        if (prepared.highlighter === highlighter && prepared.theme === spanTheme) {
            signature = prepared.signature
        } else {
            restyleAll()
        }
        // Document offsets become buffer offsets using the new prefix length.
        val s = selStart - before.length
        val e = selEnd - before.length
        if (s in 0..t.length && e in 0..t.length) {
            setSelection(s, e)
        } else {
            // The selection lies outside the new window.
            if (isFocused) {
                context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
                clearFocus()
            }
            setSelection(0)
        }
    }

    /** Applies an edit in document offsets; rebuilds the window when it reaches outside. */
    fun applyDocumentEdit(edit: TextEdit) {
        val t = text ?: return
        val o = before.length
        if (windowed) {
            // Upper bound for the buffer after the edit: the current length plus the inserted
            // text.
            val newLength = t.length + edit.text.length
            // Inside means both ends of the replaced range and both selection ends fall within the
            // buffer.
            val inside = edit.start >= o && edit.end <= t.length + o &&
                edit.selectionStart - o in 0..newLength &&
                edit.selectionEnd - o in 0..newLength
            if (!inside) {
                val full = fullText()
                // Otherwise the edit is spliced into the full text and a new window is prepared
                // around its selection.
                val updated = full.substring(0, edit.start) + edit.text + full.substring(edit.end)
                replaceWindow(prepare(updated, edit.selectionStart), edit.selectionStart, edit.selectionEnd, true)
                // Loading keeps the watcher from reporting this change, so it is reported here.
                onContentChanged?.invoke(t)
                return
            }
        }
        // Document offsets shift by the prefix length into buffer offsets for applyEdit.
        applyEdit(TextEdit(edit.start - o, edit.end - o, edit.text, edit.selectionStart - o, edit.selectionEnd - o))
    }

    /** Headings outside the buffer are placed by the pixel-per-character estimate. */
    private fun windowedHeadings(): List<ScrollHeading> {
        val l = layout ?: return emptyList()
        val t = text ?: return emptyList()
        if (codeMode) return emptyList()
        // Headings outside the buffer are scanned once per window or shift and kept in outside.
        val (above, below) = outside ?: run {
            val all = DocumentWindow.headings(document())
            val start = before.length
            val end = before.length + t.length
            Pair(
                all.filter { it.second < start },
                all.filter { it.second >= end }.map { it.first to it.second - end }
            )
        }.also { outside = it }
        val ppc = pxPerChar()
        val top = virtualTop()
        val out = ArrayList<ScrollHeading>()
        for ((title, offset) in above) {
            // offset times ppc stays within 0..virtualTop, matching how the prefix is counted into
            // scrollPosition.
            out.add(ScrollHeading(title, (offset * ppc).toInt()))
        }
        for ((title, offset) in DocumentWindow.headings(t, before.isEmpty())) {
            // Headings in the buffer use real layout positions shifted by the estimated prefix
            // height.
            out.add(ScrollHeading(title, l.getLineTop(l.getLineForOffset(offset)) + top))
        }
        val bottom = l.height + top
        for ((title, offset) in below) {
            // Headings below are placed after the buffer's real bottom.
            out.add(ScrollHeading(title, (offset * ppc).toInt() + bottom))
        }
        return out
    }

    /**
     * Refuses to scroll to a point during the paint after a shift or window swap.
     */
    override fun bringPointIntoView(offset: Int): Boolean =
        if (this.suppressBringIntoView) false else super.bringPointIntoView(offset)

    override fun bringPointIntoView(offset: Int, requestRectWithoutFocus: Boolean): Boolean =
        if (this.suppressBringIntoView) false else super.bringPointIntoView(offset, requestRectWithoutFocus)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The suppression lasts one paint only, so later edits keep their native autoscroll.
        suppressBringIntoView = false // it covered this paint only
    }

    override fun startActionMode(
        callback: ActionMode.Callback,
        type: Int
    ): ActionMode? {
        // Only floating (selection) menus get the custom popup.
        if (type != ActionMode.TYPE_FLOATING) return super.startActionMode(callback, type)
        // Only one selection popup at a time; the previous one is finished first.
        selectionPopup?.finish()
        val mode = TypeActionMode(this, callback)
        // If the popup cannot start, no action mode is returned and selectionPopup keeps nothing.
        if (!mode.start()) return null
        selectionPopup = mode
        return mode
    }

    internal fun onActionModeFinished(mode: TypeActionMode) {
        // Only clears the field if it still refers to this popup, so a newer one is not forgotten.
        if (selectionPopup === mode) selectionPopup = null
    }

    override fun onDetachedFromWindow() {
        // Stops the fling and closes the popup before the view leaves its window.
        fling.stop()
        selectionPopup?.finish()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Documents longer than this are edited through a window around the caret. */
        private const val WINDOW_LENGTH = 120_000
        /**
         * Chunk moved per shift; BUFFER_LIMIT triggers a trim back to about BUFFER_KEEP, and
         * FORCED_RELEASE is the buffer length at which the caret's range is let go regardless.
         */
        private const val SHIFT_CHUNK = 20_000
        private const val BUFFER_LIMIT = 80_000
        private const val BUFFER_KEEP = 60_000
        private const val FORCED_RELEASE = 180_000
    }

}
