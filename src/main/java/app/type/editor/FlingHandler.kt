package app.type.editor

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.OverScroller

import kotlin.math.abs
import kotlin.math.hypot

/**
 * The editor's own fling: tracks velocity in onTouchEvent and drives an OverScroller.
 */
class FlingHandler(
    context: Context,
    private val editor: MarkdownEditText,
) {
    private val scroller = OverScroller(context)
    private val config = ViewConfiguration.get(context)
    private var tracker: VelocityTracker? = null
    private var caught = false
    private var downScrollY = 0
    private var downSelection = 0L
    private var downX = 0f
    private var downY = 0f
    private var travelled = 0f

    fun maxScroll(): Int {
        val l = editor.layout ?: return 0
        // Content height plus padding minus the view height; 0 when the content is shorter than
        // the view.
        return (l.height + editor.totalPaddingTop + editor.totalPaddingBottom - editor.height)
            .coerceAtLeast(0)
    }

    /** Returns true when consumed. [handle] is super's TextView touch handling. */
    fun onTouch(event: MotionEvent, handle: (MotionEvent) -> Boolean): Boolean {
        val tracker = this.tracker ?: VelocityTracker.obtain().also { this.tracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch that lands during a fling stops it, and the gesture is marked as having
                // caught it.
                caught = !scroller.isFinished
                scroller.forceFinished(true)
                downScrollY = editor.scrollY
                downX = event.x
                downY = event.y
                travelled = 0f
                // Packs start into the high 32 bits and end into the low ones, so one compare at
                // UP detects any selection change: (5, 9) gives 5 shl 32 or 9.
                downSelection = (editor.selectionStart.toLong() shl 32) or editor.selectionEnd.toLong()
            }

            MotionEvent.ACTION_MOVE ->
                travelled = maxOf(travelled, hypot(event.x - downX, event.y - downY))

            MotionEvent.ACTION_UP -> {
                travelled = maxOf(travelled, hypot(event.x - downX, event.y - downY))
                // Pixels per second, capped at the platform's maximum fling velocity.
                tracker.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                val vy = tracker.yVelocity
                // Movement past touch slop or any change in scrollY counts as a scroll.
                val scrolled = travelled > config.scaledTouchSlop || editor.scrollY != downScrollY
                val selecting =
                    ((editor.selectionStart.toLong() shl 32) or editor.selectionEnd.toLong()) !=
                        downSelection && editor.hasSelection()
                recycle()
                val wasCaught = caught
                caught = false
                if (wasCaught || (scrolled && !selecting)) {
                    // The TextView saw the gesture so far: resolve it with a cancel, then swallow.
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    handle(cancel)
                    cancel.recycle()
                    // A touch that only stopped a running fling starts no new one.
                    if (!wasCaught && abs(vy) > config.scaledMinimumFlingVelocity) {
                        // The velocity is negated because a finger moving down scrolls the content
                        // up. The range is 0..maxScroll.
                        scroller.fling(0, editor.scrollY, 0, -vy.toInt(), 0, 0, 0, maxScroll())
                        editor.postInvalidateOnAnimation()
                    }
                    return true
                }
                // A plain tap or a selection gesture: the TextView handles it.
                return handle(event)
            }

            MotionEvent.ACTION_CANCEL -> {
                recycle()
                caught = false
            }
        }
        return handle(event)
    }

    /** computeScroll's body: true while the fling runs. */
    fun step(): Boolean {
        if (!scroller.computeScrollOffset()) return false
        val y = scroller.currY.coerceIn(0, maxScroll())
        if (y != editor.scrollY) editor.scrollTo(editor.scrollX, y)
        // The fling stops at either edge, so it never overscrolls.
        if (y == 0 || y == maxScroll()) scroller.forceFinished(true)
        editor.postInvalidateOnAnimation()
        return true
    }

    fun stop() {
        scroller.forceFinished(true)
    }

    /** After the content moved under a running fling, relaunch it from the current scroll
     *  position with the same velocity and direction. */
    fun shiftBy(dy: Int) {
        if (scroller.isFinished) return
        // currVelocity has no sign, so the direction is read from finalY against currY.
        val v = scroller.currVelocity * if (scroller.finalY >= scroller.currY) 1 else -1
        scroller.forceFinished(true)
        // The old fling's positions refer to the content before the move, so a new fling starts
        // from the current scrollY.
        scroller.fling(0, editor.scrollY, 0, v.toInt(), 0, 0, 0, maxScroll())
        editor.postInvalidateOnAnimation()
    }

    val isFlinging get() = !scroller.isFinished

    private fun recycle() {
        tracker?.recycle()
        tracker = null
    }

}
