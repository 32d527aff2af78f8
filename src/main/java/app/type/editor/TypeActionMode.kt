package app.type.editor

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView

/**
 * The selection popup that stands in for the floating text toolbar: a row of
 * [MarkdownEditText.popupActions] in the editor's popup colours; a tap hands the action to
 * [MarkdownEditText.onPopupAction]. The text view's own [callback] is still created, prepared and
 * destroyed with this mode, so its selection handles and state stay in step.
 */
internal class TypeActionMode(
    private val view: MarkdownEditText,
    private val callback: ActionMode.Callback,
) : ActionMode() {

    private val menu: Menu = PopupMenu(view.context, view).menu
    private var title: CharSequence? = null
    private var subtitle: CharSequence? = null
    private var custom: View? = null
    private var finished = false

    internal val popup = PopupWindow(view.context).apply {
        isFocusable = false // the keyboard and the caret stay with the editor
        isOutsideTouchable = false
        setBackgroundDrawable(ColorDrawable(0))
    }

    init {
        type = ActionMode.TYPE_FLOATING
    }

    /** Creates the mode; false when the callback declines it. */
    fun start(): Boolean {
        if (!callback.onCreateActionMode(this, menu)) return false
        callback.onPrepareActionMode(this, menu)
        show()
        return true
    }

    private fun build(): View {
        val c = view.spanTheme.colors
        val density = view.resources.displayMetrics.density
        val row = LinearLayout(view.context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(c.popupBackground)
                setStroke(density.toInt().coerceAtLeast(1), c.popupBorder)
                cornerRadius = 8 * density
            }
        }
        for (action in view.popupActions) {
            row.addView(TextView(view.context).apply {
                text = action.glyph
                contentDescription = action.label
                setTextColor(c.text)
                textSize = 15f
                minWidth = (44 * density).toInt()
                gravity = Gravity.CENTER
                val h = (12 * density).toInt()
                val v = (10 * density).toInt()
                setPadding(h, v, h, v)
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(c.popupPressed))
                }
                setOnClickListener { view.onPopupAction?.invoke(action) }
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return row
    }

    /** Places the popup above the selection (below it when there is no room above). */
    private fun show() {
        if (finished || view.windowToken == null) return
        val content = popup.contentView ?: build().also { popup.contentView = it }
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val rect = Rect()
        if (callback is ActionMode.Callback2) {
            callback.onGetContentRect(this, view, rect)
        } else {
            view.getLocalVisibleRect(rect)
        }
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val gap = (8 * view.resources.displayMetrics.density).toInt()
        val x = (at[0] + rect.centerX() - content.measuredWidth / 2).coerceAtLeast(0)
        var y = at[1] + rect.top - content.measuredHeight - gap
        if (y < 0) y = at[1] + rect.bottom + gap
        if (popup.isShowing) popup.update(x, y, -1, -1)
        else popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y)
    }

    override fun setTitle(title: CharSequence?) { this.title = title }
    override fun setTitle(resId: Int) { title = view.context.getString(resId) }
    override fun setSubtitle(subtitle: CharSequence?) { this.subtitle = subtitle }
    override fun setSubtitle(resId: Int) { subtitle = view.context.getString(resId) }
    override fun setCustomView(view: View?) { custom = view }
    override fun getTitle(): CharSequence? = title
    override fun getSubtitle(): CharSequence? = subtitle
    override fun getCustomView(): View? = custom
    override fun getMenu(): Menu = menu
    override fun getMenuInflater(): MenuInflater = MenuInflater(view.context)

    override fun invalidate() {
        callback.onPrepareActionMode(this, menu)
        show()
    }

    override fun invalidateContentRect() = show()

    /** A duration of 0 shows the popup again (as the text view asks after a scroll). */
    override fun hide(duration: Long) {
        if (duration == 0L) show() else popup.dismiss()
    }

    override fun finish() {
        if (finished) return
        finished = true
        popup.dismiss()
        callback.onDestroyActionMode(this)
        view.onActionModeFinished(this)
    }
}
