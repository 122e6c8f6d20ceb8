/*
 * Builds a Context using the language saved in Prefs, and also sets the process default locale to
 * it.
 */
package com.garderex.viccomscan.data

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object LocaleHelper {
    /** Apply the saved app language to a Context. */
    fun wrap(base: Context): Context {
        val code = Prefs.language(base)
        Locale.setDefault(Locale(code))
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(Locale(code))
        return base.createConfigurationContext(cfg)
    }
}
