/*
 * Draws a bitmap through a clamped BitmapShader into a rounded rectangle matching the drawable's
 * bounds. The image is stretched on each axis on its own, so its aspect ratio is not kept. The
 * corner radius is radiusFraction of the shorter side and is recomputed on every draw, so it
 * follows changes to the bounds.
 */
package com.garderex.viccomscan.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** A bitmap drawn with rounded corners, scaled to fill its bounds. */
class RoundedBitmapDrawable(
    private val bitmap: Bitmap,
    private val radiusFraction: Float = 0.22f
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    private val rect = RectF()
    private val matrix = Matrix()

    override fun draw(canvas: Canvas) {
        val b = bounds
        rect.set(b)
        // Scale the bitmap to fill the bounds.
        matrix.setScale(b.width().toFloat() / bitmap.width, b.height().toFloat() / bitmap.height)
        // The translate comes after the scale so the shader starts at the bounds' top-left corner
        // rather than at the canvas origin.
        matrix.postTranslate(b.left.toFloat(), b.top.toFloat())
        (paint.shader as BitmapShader).setLocalMatrix(matrix)
        // For example, 100 by 60 bounds with the default 0.22 give a radius of 13.2px.
        val r = minOf(b.width(), b.height()) * radiusFraction
        canvas.drawRoundRect(rect, r, r, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * TRANSLUCENT, since the rounded corners are left transparent.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
