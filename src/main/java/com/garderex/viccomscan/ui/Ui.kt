package com.garderex.viccomscan.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

/** Small UI helpers shared by the activities. */
object Ui {
	fun dp(ctx: Context, v: Float): Int =
		(v * ctx.resources.displayMetrics.density + 0.5f).toInt()

	/** Resolve a theme attribute (e.g. a theme colour) against `ctx.theme`. */
	fun color(ctx: Context, attr: Int): Int {
		val tv = TypedValue()
		ctx.theme.resolveAttribute(attr, tv, true)
		return tv.data
	}

	/** A theme attribute resolved to a Drawable (e.g. a theme-aware rounded card background). */
	fun drawable(ctx: Context, attr: Int): Drawable? {
		val tv = TypedValue()
		return if (ctx.theme.resolveAttribute(attr, tv, true) && tv.resourceId != 0)
			ctx.resources.getDrawable(tv.resourceId)
		else null
	}

	fun rounded(
		ctx: Context,
		fill: Int,
		radiusDp: Float = 10f,
		stroke: Int? = null,
	): GradientDrawable = GradientDrawable().apply {
		setColor(fill)
		cornerRadius = dp(ctx, radiusDp).toFloat()
		if (stroke != null) setStroke(dp(ctx, 1f), stroke)
	}
}
