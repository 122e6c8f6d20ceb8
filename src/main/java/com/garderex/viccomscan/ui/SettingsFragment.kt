/*
 * Builds the "More" tab in code as a scroll view wrapping one vertical container. The build method
 * clears that container and refills it on every refresh. The section method adds a header and
 * returns an empty card, and the row method appends rows to that card. The theme and language
 * pickers save the choice in Prefs and then recreate the activity. A real language change also
 * starts a background reload of the downloaded audits that have no pending scans.
 */
package com.garderex.viccomscan.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.garderex.viccomscan.BuildConfig
import com.garderex.viccomscan.R
import com.garderex.viccomscan.data.Prefs

/** "More" screen — grouped settings list + account & logout, as inset cards. All themed live. */
class SettingsFragment : TabFragment() {

	/**
	 * This is the container that build() empties and refills. It is only assigned in onCreateView,
	 * so refresh() checks isInitialized before it uses it.
	 */
	private lateinit var holder: LinearLayout

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
		val ctx = activity!!
		val scroll = ScrollView(ctx).apply {
			setBackgroundColor(Ui.color(ctx, R.attr.vsBg))
		}
		holder = LinearLayout(ctx).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 8f), Ui.dp(ctx, 12f), Ui.dp(ctx, 16f))
		}
		scroll.addView(holder)
		// The holder has to be assigned before this call, because section() and the logout button
		// add their views straight into it.
		build()
		return scroll
	}

	override fun refresh() {
		if (::holder.isInitialized) build()
	}

	/** Section header + an inset card that the rows get appended to. */
	private fun section(titleRes: Int): LinearLayout {
		val ctx = activity!!
		holder.addView(TextView(ctx).apply {
			setText(titleRes)
			textSize = 13f
			setTypeface(typeface, Typeface.BOLD)
			setTextColor(Ui.color(ctx, R.attr.vsText2))
			setPadding(Ui.dp(ctx, 4f), Ui.dp(ctx, 14f), 0, Ui.dp(ctx, 6f))
		})
		val card = LinearLayout(ctx).apply {
			orientation = LinearLayout.VERTICAL
			background = Ui.drawable(ctx, R.attr.vsCardBg)
		}
		holder.addView(card)
		return card
	}

	private fun row(
		card: LinearLayout,
		label: String,
		value: String?,
		chevron: Boolean,
		onClick: (() -> Unit)?,
	) {
		val ctx = activity
		// A divider goes in only before the second and later rows, so a card with one row has
		// none. Each divider is 1px tall and inset 14dp from the left.
		if (card.childCount > 0) {
			card.addView(View(ctx).apply {
				setBackgroundColor(Ui.color(ctx!!, R.attr.vsDivider))
			}, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1
			).apply { leftMargin = Ui.dp(ctx!!, 14f) })
		}
		val r = LayoutInflater.from(ctx).inflate(R.layout.item_setting_row, card, false)
		r.findViewById<TextView>(R.id.label).text = label
		val v = r.findViewById<TextView>(R.id.value)
		// A null or empty value hides the value view entirely instead of leaving a blank gap.
		if (!value.isNullOrEmpty()) v.text = value else v.visibility = View.GONE
		r.findViewById<View>(R.id.chevron).visibility = if (chevron) View.VISIBLE else View.GONE
		if (onClick != null) {
			r.isClickable = true
			r.setOnClickListener { onClick() }
		}
		card.addView(r)
	}

	private fun build() {
		val ctx = activity ?: return
		// Everything is removed first, so repeated refreshes rebuild the screen instead of
		// stacking duplicate sections.
		holder.removeAllViews()

		val look = section(R.string.set_appearance)
		// Any stored theme other than "dark" or "auto" is labelled as light.
		row(
			look, getString(R.string.set_theme), getString(
				when (Prefs.theme(ctx)) {
					"dark" -> R.string.theme_dark
					"auto" -> R.string.theme_auto
					else -> R.string.theme_light
				}
			), chevron = true
		) { pickTheme() }
		// Any stored language other than "en" is labelled as Ukrainian.
		row(
			look, getString(R.string.set_language), getString(
				if (Prefs.language(ctx) == "en") R.string.lang_en else R.string.lang_uk
			), chevron = true
		) { pickLanguage() }

		val service = section(R.string.set_service)
		row(service, getString(R.string.menu_diag), null, chevron = true) {
			startActivity(Intent(ctx, DiagnosticsActivity::class.java))
		}
		row(service, getString(R.string.set_updates), getString(R.string.set_updates_value), chevron = true) {
			main.checkUpdate(true)
		}

		val about = section(R.string.set_about)
		row(about, getString(R.string.set_version), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", chevron = false, onClick = null)
		row(about, getString(R.string.set_server), Prefs.shownServer(ctx, app.session.server), chevron = false, onClick = null)
		row(
			about, getString(R.string.set_device),
			"${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
			chevron = false, onClick = null
		)

		val acc = section(R.string.set_account)
		val user = app.session.user
		val who = Prefs.shownName(ctx, user?.name)
		// A missing name shows "—". The call to listOfNotNull drops a missing role or phone, so a
		// user with only a role gets no " · " separator.
		row(
			acc, who ?: "—",
			listOfNotNull(Prefs.shownRole(ctx, user?.roleName), Prefs.shownPhone(ctx, user?.phone)).joinToString(" · "),
			chevron = false, onClick = null
		)

		holder.addView(
			(LayoutInflater.from(ctx).inflate(R.layout.btn_danger, holder, false) as Button).apply {
				setText(R.string.menu_logout)
				setOnClickListener { main.confirmLogout() }
			}, LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
			).apply { topMargin = Ui.dp(ctx, 16f) }
		)
	}

	private fun pickTheme() {
		val act = activity!!
		val keys = arrayOf("light", "dark", "auto")
		val labels = arrayOf(
			getString(R.string.theme_light), getString(R.string.theme_dark), getString(R.string.theme_auto)
		)
		AlertDialog.Builder(act)
			.setTitle(R.string.set_theme)
			.setSingleChoiceItems(labels, keys.indexOf(Prefs.theme(act)).coerceAtLeast(0)) { d, w ->
				d.dismiss()
				Prefs.setTheme(act, keys[w])
				act.recreate()
			}
			.setNegativeButton(R.string.cancel, null)
			.show()
	}

	private fun pickLanguage() {
		val act = activity!!
		val local = linkedMapOf("uk" to getString(R.string.lang_uk), "en" to getString(R.string.lang_en))
		async(work = {
			// Prefer the server's list, but only ever offer bundles the app has.
			try {
				// Server entries whose code has no local bundle are dropped. Any failure yields an
				// empty list, so the dialog falls back to the two local languages.
				app.api.languages().filter { local.containsKey(it.first) }
			} catch (_: Exception) {
				emptyList()
			}
		}, ok = { server ->
			val offered = if (server.isEmpty()) local.toList() else server
			val keys = offered.map { it.first }
			val labels = offered.map { it.second }.toTypedArray()
			AlertDialog.Builder(act)
				.setTitle(R.string.set_language)
				.setSingleChoiceItems(labels, keys.indexOf(Prefs.language(act)).coerceAtLeast(0)) { d, w ->
					d.dismiss()
					// Picking the language already in use does nothing, so no reload and no
					// recreate happen.
					if (keys[w] != Prefs.language(act)) {
						Prefs.setLanguage(act, keys[w])
						// Re-download the audits already on this device.
						refreshDownloadedAudits()
						act.recreate()
					}
				}
				.setNegativeButton(R.string.cancel, null)
				.show()
		})
	}

	/**
	 * Re-request every downloaded audit with no unsynced scans; audits with pending scans are
	 * skipped.
	 */
	private fun refreshDownloadedAudits() {
		// The app is copied into a local first, because the app getter goes through activity,
		// which may be gone once recreate() has run.
		val app = app
		Async.run(
			Async.pool,
			{
				val store = app.store()
				store.downloadedIds().forEach { id ->
					if (store.pendingCount(id) == 0) {
						try {
							// Each load failure is swallowed, so one failing audit doesn't stop
							// the loop from reloading the rest.
							app.loader.load(store, id)
						} catch (_: Exception) {
							// best-effort
						}
					}
				}
			},
		) {}
	}
}
