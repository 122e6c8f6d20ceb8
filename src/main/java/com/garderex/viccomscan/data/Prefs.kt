/*
 * Keeps theme and language in private "appearance" preferences, defaulting to light and "uk". Each
 * setter also bumps a stamp counter, so a caller can compare stamps to see that a setting changed.
 * isDark resolves "auto" from the night bits of the current configuration, and themeRes turns that
 * into the dark or light style.
 */
package com.garderex.viccomscan.data

import android.content.Context
import android.content.res.Configuration

import com.garderex.viccomscan.R

/** User-chosen appearance + language. */
object Prefs {
    private fun p(ctx: Context) = ctx.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    fun theme(ctx: Context): String = p(ctx).getString("theme", "light") ?: "light"            // auto | light | dark
    fun language(ctx: Context): String = p(ctx).getString("language", "uk") ?: "uk"
    /** Bumped on every theme or language change. */
    fun stamp(ctx: Context) = p(ctx).getInt("stamp", 0)
    /**
     * The stamp is read before the edit and saved in the same edit, so 3 becomes 4 along with the
     * new theme.
     */
    fun setTheme(ctx: Context, v: String) { p(ctx).edit().putString("theme", v).putInt("stamp", stamp(ctx) + 1).apply() }
    fun setLanguage(ctx: Context, v: String) { p(ctx).edit().putString("language", v).putInt("stamp", stamp(ctx) + 1).apply() }

    /** Resolved dark state (auto follows the system). */
    fun isDark(ctx: Context): Boolean = when (theme(ctx)) {
        "dark" -> true
        "auto" -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        else -> false
    }

    /** The theme to apply to a freshly-created activity. */
    fun themeRes(ctx: Context): Int =
        if (isDark(ctx)) R.style.AppTheme_Dark else R.style.AppTheme

    fun shownName(ctx: Context, real: String?) = real
    fun shownPhone(ctx: Context, real: String?) = real
    fun shownRole(ctx: Context, real: String?) = real
    fun shownServer(ctx: Context, real: String) = real
}
