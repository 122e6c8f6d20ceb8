/*
 * Downloads one audit's snapshot through the API and streams it into Store. The body is read token
 * by token: "data" becomes the Audit, each element of "items" becomes a SnapItem with its book and
 * new identities, and other keys are skipped. A 304 reply leaves local data as it is and only
 * saves the ETag again. Any other reply replaces the whole snapshot in one call.
 */
package com.garderex.viccomscan.data

import android.util.JsonReader
import com.garderex.viccomscan.db.Store
import java.io.InputStreamReader
import org.json.JSONObject

/** Завантаження снапшоту аудиту: мережа — через ApiClient, запис — у Store. */
class SnapshotLoader(private val api: ApiClient) {
    /** true, якщо дані оновились; false на 304 — локалка вже актуальна (ETag у Store). */
    fun load(store: Store, auditId: Long): Boolean {
        val etag = store.etag(auditId)
        // If-None-Match лише якщо аудит є локально.
        val headers = if (etag != null && store.audit(auditId) != null)
            mapOf("If-None-Match" to etag) else emptyMap()
        api.open("/inventory/audits/$auditId/snapshot", mapOf("include" to "identities"),
            headers).use { resp ->
            if (resp.code == 304) {
                store.setEtag(auditId, etag)
                return false
            }
            val newEtag = resp.header("ETag")
            var audit: Audit? = null
            val items = ArrayList<Store.SnapItem>()
            resp.body?.let { body ->
                JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { jr ->
                    jr.beginObject()
                    while (jr.hasNext()) when (jr.nextName()) {
                        "data" -> audit = Audit.from(readObject(jr))
                        "items" -> {
                            jr.beginArray()
                            while (jr.hasNext()) items.add(snapItem(readObject(jr)))
                            jr.endArray()
                        }
                        else -> jr.skipValue()
                    }
                    jr.endObject()
                }
            } ?: throw ApiException(resp.code, "bad_response", "Порожня відповідь сервера")
            // A reply without "data" throws before anything is written, so the stored snapshot
            // stays as it was.
            val a = audit ?: throw ApiException(resp.code, "bad_response", "Некоректний снапшот")
            store.replaceSnapshot(a, newEtag, items)
            return true
        }
    }

    /**
     * Missing identities or arrays give empty lists, but an entry without "id" or "index" makes
     * the getter throw.
     */
    private fun snapItem(o: JSONObject): Store.SnapItem {
        val ids = o.optJSONObject("identities")
        val new = ids?.optJSONArray("new")
        val book = ids?.optJSONArray("book")
        return Store.SnapItem(
            AuditItem.from(o),
            (book?.length() ?: 0).let { n ->
                (0 until n).map { i ->
                    val b = book!!.getJSONObject(i)
                    BookIdentity(b.getLong("id"), b.optString("label"), b.optBoolean("confirmed"))
                }
            },
            (new?.length() ?: 0).let { n ->
                (0 until n).map { i ->
                    val e = new!!.getJSONObject(i)
                    NewIdentity(e.getInt("index"), e.optString("label"))
                }
            },
        )
    }
}
