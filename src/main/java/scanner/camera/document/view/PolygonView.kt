package scanner.camera.document.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import scanner.camera.document.R

/**
 * The corner selector drawn over the source image of the crop screen. Keys 0..3 are top-left,
 * top-right, bottom-left and bottom-right, in the displayed bitmap's coordinates; the view is
 * laid out scanPadding larger on every side, so a corner at (x, y) is drawn at
 * (x + padding, y + padding). A finger near a corner drags it.
 */
class PolygonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val padding = resources.getDimension(R.dimen.scanPadding)
    private val corners = HashMap<Int, PointF>()
    private var dragged = -1
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 150, 255)
        strokeWidth = 4f
        style = Paint.Style.STROKE
    }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 150, 255) }

    init {
        setWillNotDraw(false)
    }

    fun setPoints(points: Map<Int, PointF>) {
        corners.clear()
        for ((key, point) in points) corners[key] = PointF(point.x, point.y)
        invalidate()
    }

    fun getPoints(): Map<Int, PointF> {
        val copy = HashMap<Int, PointF>()
        for ((key, point) in corners) copy[key] = PointF(point.x, point.y)
        return copy
    }

    /**
     * Sorts any four points into the keys: the two highest (smallest y) are the top pair, and in
     * each pair the one further left comes first.
     */
    fun getOrderedPoints(points: List<PointF>): Map<Int, PointF> {
        val ordered = HashMap<Int, PointF>()
        if (points.size != 4) return ordered
        val byY = points.sortedBy { it.y }
        val top = byY.subList(0, 2).sortedBy { it.x }
        val bottom = byY.subList(2, 4).sortedBy { it.x }
        ordered[0] = top[0]
        ordered[1] = top[1]
        ordered[2] = bottom[0]
        ordered[3] = bottom[1]
        return ordered
    }

    /**
     * True for four corners that make a proper convex quadrilateral in key order.
     */
    fun isValidShape(points: Map<Int, PointF>): Boolean {
        if (points.size != 4) return false
        val tl = points[0] ?: return false
        val tr = points[1] ?: return false
        val bl = points[2] ?: return false
        val br = points[3] ?: return false
        if (tl.x >= tr.x || bl.x >= br.x || tl.y >= bl.y || tr.y >= br.y) return false
        // walking tl -> tr -> br -> bl every turn goes the same way
        val ring = listOf(tl, tr, br, bl)
        for (i in 0 until 4) {
            val a = ring[i]
            val b = ring[(i + 1) % 4]
            val c = ring[(i + 2) % 4]
            if ((b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x) <= 0) return false
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val ring = listOf(corners[0], corners[1], corners[3], corners[2])
        if (ring.any { it == null }) return
        for (i in 0 until 4) {
            val a = ring[i]!!
            val b = ring[(i + 1) % 4]!!
            canvas.drawLine(a.x + padding, a.y + padding, b.x + padding, b.y + padding, linePaint)
        }
        for (p in ring) canvas.drawCircle(p!!.x + padding, p.y + padding, padding / 2, cornerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x - padding
        val y = event.y - padding
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragged = -1
                var best = padding * padding * 4
                for ((key, p) in corners) {
                    val d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y)
                    if (d <= best) {
                        best = d
                        dragged = key
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> corners[dragged]?.let {
                it.x = x.coerceIn(0f, Math.max(0f, width - 2 * padding))
                it.y = y.coerceIn(0f, Math.max(0f, height - 2 * padding))
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = -1
        }
        return dragged != -1 || super.onTouchEvent(event)
    }
}
