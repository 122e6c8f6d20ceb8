/*
 * Draws a small stroked line icon, chosen by name, on a 24-unit grid scaled to fit the view.
 * Setting kind or color triggers a redraw. onDraw scales the canvas so the smaller side spans 24
 * units and centres the grid. It takes the shape name from a String tag if one is set, and
 * otherwise from kind.
 */
package com.garderex.viccomscan.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class IconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    var kind: String = "list"
        set(v) { field = v; invalidate() }
    /**
     * Stroke width 2 is in grid units, so after scaling the lines are 2·s pixels wide.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    var color = Color.GRAY
        set(v) { field = v; paint.color = v; invalidate() }

    constructor(context: Context, kind: String) : this(context, null) {
        this.kind = kind
    }

    override fun onDraw(c: Canvas) {
        // s is pixels per grid unit: a 48×72 view gives s = 2, and the translate below shifts by
        // (0, 12) to centre the 48-pixel square.
        val s = minOf(width, height) / 24f
        c.save()
        c.translate((width - 24 * s) / 2f, (height - 24 * s) / 2f)
        c.scale(s, s)
        paint.color = color
        // A String tag overrides kind, and any name other than home, list or refresh draws the
        // sliders icon.
        when ((tag as? String) ?: kind) {
            "home" -> {
                c.drawPath(Path().apply { moveTo(3f, 11f); lineTo(12f, 3.5f); lineTo(21f, 11f) }, paint)
                c.drawPath(Path().apply {
                    moveTo(5.5f, 9.5f); lineTo(5.5f, 20.5f); lineTo(10f, 20.5f); lineTo(10f, 14.5f)
                    lineTo(14f, 14.5f); lineTo(14f, 20.5f); lineTo(18.5f, 20.5f); lineTo(18.5f, 9.5f)
                }, paint)
            }
            "list" -> {
                c.drawRoundRect(RectF(5f, 4f, 19f, 21f), 2.5f, 2.5f, paint)
                c.drawLine(8.5f, 9.5f, 15.5f, 9.5f, paint)
                c.drawLine(8.5f, 13.5f, 15.5f, 13.5f, paint)
                c.drawLine(8.5f, 17.5f, 12.5f, 17.5f, paint)
            }
            "refresh" -> {
                c.drawArc(RectF(5f, 5f, 19f, 19f), -50f, 280f, false, paint)
                c.drawPath(Path().apply {
                    moveTo(17.5f, 2.5f); lineTo(18.3f, 6.2f); lineTo(14.6f, 6.4f)
                }, paint)
            }
            else -> {
                // sliders
                for ((y, x) in listOf(6f to 15f, 12f to 8.5f, 18f to 16f)) {
                    // Each slider line stops 2.6 units either side of its knob, so the line does
                    // not cross the 2.4-radius circle.
                    c.drawLine(4f, y, x - 2.6f, y, paint)
                    c.drawLine(x + 2.6f, y, 20f, y, paint)
                    c.drawCircle(x, y, 2.4f, paint)
                }
            }
        }
        c.restore()
    }
}
