// Stand-in for the ERP's /api/v1 over HTTPS, which can't be had here: a small working server on
// OkHttp's MockWebServer, seeded from stubs/erp-seed.json, with the API's rules (token auth and
// permissions, paging, search and filters, counts and differences, identities, statuses, ETag,
// idempotent op_id, stale checks, locked audits). Its SMS sign-in is a plain stand-in: each request
// makes a code and prints it (lastCode lets a test read it); no SMS is sent.
package com.garderex.viccomscan.stubs

import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** The stand-ins' TLS: the key that the build makes with keytool (-Dstub.tls). */
object StubTls {
    fun context(): SSLContext {
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.tls", "target/stub-tls/server.p12")).inputStream().use { store.load(it, pass) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

class ErpServer(
    seedFile: File = File(System.getProperty("stub.seed", "stubs/erp-seed.json")),
    private val resendIn: Int = 60,
) : Dispatcher() {
    private class Reject(val http: Int, val code: String, detail: String) : Exception(detail)
    private class BookUnit(val id: Long, val label: String, var confirmed: Boolean = false)
    private class Added(val index: Int, val label: String)
    private class Otp(val code: String, val sentAt: Long, var attempts: Int = 0)

    private class Item(val json: JSONObject) {
        val id = json.getLong("id")
        val product: JSONObject = json.getJSONObject("product")
        val mode: String = json.getString("tracking_mode")
        val book: BigDecimal = BigDecimal(json.getString("book_quantity"))
        val units = json.getJSONArray("units").let { a -> (0 until a.length()).map { BookUnit(a.getJSONObject(it).getLong("id"), a.getJSONObject(it).getString("label")) } }
        val added = mutableListOf<Added>()
        var nextIndex = 0
        var counted: BigDecimal? = null
        var reason: String? = null
        var note: String? = null
        val serialized get() = mode == "serial" || mode == "single_key"
        val checked get() = counted != null
        val discrepancy get() = counted?.let { it.compareTo(book) != 0 } ?: false

        fun text(k: String) = product.optString(k)

        fun toJson(withIdentities: Boolean): JSONObject {
            val ids = JSONObject().put("book_count", units.size).put("confirmed_count", units.count { it.confirmed } + added.size)
            if (withIdentities) {
                ids.put("book", JSONArray(units.map { JSONObject().put("id", it.id).put("label", it.label).put("confirmed", it.confirmed) }))
                ids.put("new", JSONArray(added.map { JSONObject().put("index", it.index).put("label", it.label) }))
            }
            return JSONObject().put("id", id).put("product", product).put("tracking_mode", mode)
                .put("book_quantity", fmt(book)).put("counted_quantity", counted?.let(::fmt) ?: JSONObject.NULL)
                .put("difference", counted?.let { fmt(it.subtract(book)) } ?: "0")
                .put("is_checked", checked).put("has_discrepancy", discrepancy)
                .put("discrepancy_reason", reason ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL)
                .put("identities", ids)
        }

        /** Serialized items count their confirmed book units and added entries. */
        fun recount() {
            if (serialized) counted = BigDecimal(units.count { it.confirmed } + added.size)
        }
    }

    private class Audit(val json: JSONObject, val items: List<Item>) {
        val id = json.getLong("id")
        var status: String = json.getString("status")
        var version = 1

        fun toJson(): JSONObject = JSONObject(json, arrayOf("id", "number", "date", "description", "warehouse", "category", "created_by"))
            .put("status", status).put("items_count", items.size).put("checked_count", items.count { it.checked })

        fun summary(): JSONObject {
            val checked = items.count { it.checked }
            val disc = items.count { it.discrepancy }
            return JSONObject().put("total_items", items.size).put("checked_items", checked)
                .put("unchecked_items", items.size - checked).put("discrepancies", disc).put("matched", checked - disc)
                .put("progress_percent", if (items.isEmpty()) 0 else Math.round(checked * 100f / items.size))
        }
    }

    private val seed = JSONObject(seedFile.readText())
    private val users = seed.getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val audits = seed.getJSONArray("audits").let { a ->
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val items = o.getJSONArray("items")
            Audit(o, (0 until items.length()).map { Item(items.getJSONObject(it)) })
        }
    }
    private val tokens = HashMap<String, JSONObject>()
    private val codes = HashMap<String, Otp>()
    private val lastCodes = HashMap<String, String>()
    private val results = HashMap<String, JSONObject>()
    private val answered = HashMap<String, Pair<Int, String>>()
    private val random = SecureRandom()
    private val server = MockWebServer()

    val port get() = server.port

    fun start(port: Int = 0) {
        server.useHttps(StubTls.context().socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("localhost"), port)
    }

    fun stop() = server.shutdown()

    /** The last SMS code made for [phone]. */
    @Synchronized
    fun lastCode(phone: String): String? = lastCodes[phone]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: Reject) {
        error(e.http, e.code, e.message ?: e.code)
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val method = request.method!!
        val path = url.encodedPath.removePrefix("/api/v1")
        val raw = request.body.readUtf8()
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        when {
            method == "GET" && path == "/languages" -> return ok(JSONObject().put("data", seed.getJSONArray("languages")))
            method == "POST" && path == "/auth/otp/request" -> return otpRequest(body.optString("phone"))
            method == "POST" && path == "/auth/otp/verify" -> return otpVerify(body)
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val user = tokens[token] ?: throw Reject(401, "unauthenticated", "Unauthenticated.")
        when {
            method == "GET" && path == "/me" -> return ok(JSONObject().put("data", user))
            method == "POST" && path == "/auth/logout" -> { tokens.remove(token); return MockResponse().setResponseCode(204) }
        }
        val perms = user.getJSONArray("permissions").toString()
        if (!perms.contains("\"api-access\"") || !perms.contains("\"access-page-stock_inventory\"")) {
            throw Reject(403, "forbidden", "Немає доступу до інвентаризації")
        }
        if (!path.startsWith("/inventory/audits")) throw Reject(404, "not_found", "Not found")
        val seg = path.removePrefix("/inventory/audits").split('/').filter { it.isNotEmpty() }
        if (seg.isEmpty() && method == "GET") return auditList(url)
        val audit = audits.find { it.id == seg.firstOrNull()?.toLongOrNull() } ?: throw Reject(404, "not_found", "Ревізію не знайдено")
        val rest = seg.drop(1)
        return when {
            method == "GET" && rest.isEmpty() -> ok(JSONObject().put("data", audit.toJson()).put("summary", audit.summary()))
            method == "GET" && rest == listOf("snapshot") -> snapshot(audit, request.getHeader("If-None-Match"))
            method == "GET" && rest == listOf("items") -> itemList(audit, url)
            method == "GET" && rest.size == 3 && rest[2] == "identities" -> {
                val item = item(audit, rest[1].toLong())
                ok(item.toJson(true).getJSONObject("identities").put("tracking_mode", item.mode).put("pool", JSONObject.NULL))
            }
            method == "POST" && rest == listOf("sync") -> sync(audit, body.optJSONArray("operations") ?: JSONArray())
            else -> once(request.getHeader("Idempotency-Key")) { change(audit, method, rest, body) }
        }
    }

    /** A repeated Idempotency-Key gets the answer that the first request got. */
    private fun once(key: String?, work: () -> MockResponse): MockResponse {
        key?.let { answered[it] }?.let { (code, text) -> return MockResponse().setResponseCode(code).setBody(text).setHeader("Content-Type", JSON) }
        val response = try { work() } catch (e: Reject) { error(e.http, e.code, e.message ?: e.code) }
        if (key != null) answered[key] = response.status.split(' ')[1].toInt() to response.getBody()!!.clone().readUtf8()
        return response
    }

    private fun change(audit: Audit, method: String, rest: List<String>, body: JSONObject): MockResponse {
        val route = "$method " + rest.mapIndexed { i, s -> if (i == 1 || (i == 4 && rest[2] == "identities")) "{}" else s }.joinToString("/")
        fun itemId() = rest[1].toLong()
        val (type, payload) = when (route) {
            "POST complete" -> return transition(audit, "in_progress", "completed")
            "POST reopen" -> return transition(audit, "completed", "in_progress")
            "POST scan" -> "scan" to body
            "PUT items/{}/count" -> "count" to body.put("item_id", itemId())
            "PATCH items/{}/discrepancy" -> "discrepancy" to body.put("item_id", itemId())
            "POST items/{}/identities" -> "add_identity" to body.put("item_id", itemId())
            "PUT items/{}/identities/units/{}" -> "unit" to body.put("item_id", itemId()).put("unit_id", rest[4].toLong())
            "POST items/{}/identities/new/{}/remove" -> "remove_identity" to body.put("item_id", itemId()).put("index", rest[4].toInt())
            else -> throw Reject(404, "not_found", "Not found")
        }
        val item = apply(audit, type, payload)
        if (type == "scan") return ok(JSONObject().put("matched", item != null).put("item", item?.toJson(false) ?: JSONObject.NULL))
        return ok(JSONObject().put("data", item!!.toJson(false)))
    }

    private fun transition(audit: Audit, from: String, to: String): MockResponse {
        if (audit.status != from) throw Reject(409, "invalid_status", "Ревізія в статусі ${audit.status}")
        audit.status = to
        audit.version++
        return ok(JSONObject().put("data", audit.toJson()))
    }

    /** Applies one operation; returns the item it touched, or null for a scan that matched nothing. */
    private fun apply(audit: Audit, type: String, p: JSONObject): Item? {
        if (audit.status != "in_progress") throw Reject(409, "audit_locked", "Ревізію завершено або вона недоступна для змін")
        if (type == "scan") return scan(audit, p.optString("input").trim()).also { if (it != null) audit.version++ }
        val item = item(audit, p.optLong("item_id"))
        when (type) {
            "count" -> {
                if (p.has("expected_counted_quantity") && quantity(p, "expected_counted_quantity")?.let(::fmt) != item.counted?.let(::fmt)) {
                    throw Reject(409, "stale_value", "Кількість уже змінено: ${item.counted?.let(::fmt) ?: "—"}")
                }
                item.counted = quantity(p, "quantity")
            }
            "discrepancy" -> {
                item.reason = if (p.isNull("reason")) null else p.getString("reason")
                item.note = if (p.isNull("note")) null else p.getString("note")
            }
            "add_identity" -> {
                val input = p.optString("input").trim()
                if (input.isEmpty()) throw Reject(422, "validation_error", "Порожній номер")
                val unit = item.units.find { it.label == input }
                if (unit != null) unit.confirmed = true
                else if (item.added.none { it.label == input }) item.added.add(Added(item.nextIndex++, input))
            }
            "remove_identity" -> {
                val entry = item.added.find { it.index == p.optInt("index", -1) }
                if (entry == null || entry.label != p.optString("expected_label")) throw Reject(409, "stale_value", "Номер уже змінено")
                item.added.remove(entry)
            }
            "unit" -> {
                val unit = item.units.find { it.id == p.optLong("unit_id") } ?: throw Reject(404, "not_found", "Одиницю не знайдено")
                unit.confirmed = p.optBoolean("confirmed")
            }
            else -> throw Reject(422, "unknown_type", "Невідомий тип операції $type")
        }
        if (type != "count" && type != "discrepancy") item.recount()
        audit.version++
        return item
    }

    /** A barcode or article gives +1 to a bulk item; a book serial (serial or single key) is confirmed. */
    private fun scan(audit: Audit, code: String): Item? {
        audit.items.find { it.text("barcode") == code || (it.text("article").isNotEmpty() && it.text("article").equals(code, true)) }?.let {
            if (it.mode == "bulk") it.counted = (it.counted ?: BigDecimal.ZERO).add(BigDecimal.ONE)
            return it
        }
        for (item in audit.items) {
            val unit = item.units.find { it.label == code } ?: continue
            unit.confirmed = true
            item.recount()
            return item
        }
        return null
    }

    private fun sync(audit: Audit, ops: JSONArray): MockResponse {
        val out = JSONArray()
        val touched = LinkedHashMap<Long, Item>()
        for (i in 0 until ops.length()) {
            val op = ops.getJSONObject(i)
            val opId = op.optString("op_id")
            val result = results.getOrPut(opId) {
                val r = JSONObject().put("op_id", opId)
                try {
                    val item = apply(audit, op.optString("type"), op.optJSONObject("payload") ?: JSONObject())
                    if (item != null) touched[item.id] = item
                    r.put("status", "applied").put("matched", item != null).put("item_id", item?.id ?: JSONObject.NULL)
                } catch (e: Reject) {
                    // The item an op was refused for is sent back too, so the client sees its current value.
                    op.optJSONObject("payload")?.optLong("item_id")?.let { id -> audit.items.find { it.id == id } }?.let { touched[it.id] = it }
                    r.put("status", "rejected").put("code", e.code).put("detail", e.message).put("http_status", e.http)
                }
            }
            out.put(result)
        }
        return ok(JSONObject().put("results", out).put("audit", JSONObject().put("status", audit.status))
            .put("touched_items", JSONArray(touched.values.map { it.toJson(false) })))
    }

    private fun snapshot(audit: Audit, ifNoneMatch: String?): MockResponse {
        val etag = "\"${audit.id}-${audit.version}\""
        if (ifNoneMatch == etag) return MockResponse().setResponseCode(304).setHeader("ETag", etag)
        return ok(JSONObject().put("data", audit.toJson()).put("items", JSONArray(audit.items.map { it.toJson(true) })))
            .setHeader("ETag", etag)
    }

    private fun auditList(url: HttpUrl): MockResponse {
        val status = url.queryParameter("status")
        val search = url.queryParameter("search")?.lowercase()
        val list = audits.filter { a ->
            (status == null || a.status == status) && (search == null ||
                a.json.optString("number").lowercase().contains(search) || a.json.optString("description").lowercase().contains(search))
        }.sortedByDescending { it.id }
        return page(url, list.map { it.toJson() }, 20)
    }

    private fun itemList(audit: Audit, url: HttpUrl): MockResponse {
        val words = url.queryParameter("search").orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val list = audit.items.filter { item ->
            when (url.queryParameter("filter")) {
                "unchecked" -> !item.checked
                "matched" -> item.checked && !item.discrepancy
                "discrepancies" -> item.discrepancy
                else -> true
            } && words.all { w ->
                listOf(item.text("name"), item.text("article"), item.text("barcode"), item.text("id")).any { it.lowercase().contains(w) }
            }
        }
        return page(url, list.map { it.toJson(false) }, 50)
    }

    private fun page(url: HttpUrl, all: List<JSONObject>, defaultSize: Int): MockResponse {
        val size = (url.queryParameter("per_page")?.toIntOrNull() ?: defaultSize).coerceIn(1, 100)
        val last = maxOf(1, (all.size + size - 1) / size)
        val current = (url.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val rows = all.drop((current - 1) * size).take(size)
        return ok(JSONObject().put("data", JSONArray(rows))
            .put("meta", JSONObject().put("current_page", current).put("last_page", last).put("total", all.size)))
    }

    private fun otpRequest(phone: String): MockResponse {
        if (users.none { it.optString("phone") == phone }) throw Reject(422, "validation_error", "Номер не зареєстровано")
        val now = System.currentTimeMillis()
        codes[phone]?.let {
            val wait = (it.sentAt + resendIn * 1000L - now + 999) / 1000
            if (wait > 0) return error(429, "too_many_requests", "Зачекайте").setHeader("Retry-After", wait)
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = Otp(code, now)
        lastCodes[phone] = code
        println("[ERP stand-in] SMS code for $phone: $code")
        return ok(JSONObject().put("resend_in", resendIn))
    }

    private fun otpVerify(body: JSONObject): MockResponse {
        val phone = body.optString("phone")
        val otp = codes[phone]
        if (otp == null || System.currentTimeMillis() > otp.sentAt + CODE_LIFETIME) {
            codes.remove(phone)
            throw Reject(422, "otp_expired", "Код прострочено")
        }
        if (body.optString("code") != otp.code) {
            otp.attempts++
            if (otp.attempts >= MAX_ATTEMPTS) {
                codes.remove(phone)
                throw Reject(429, "otp_attempts_exceeded", "Забагато спроб")
            }
            return error(422, "otp_invalid", "Невірний код") { it.put("attempts_left", MAX_ATTEMPTS - otp.attempts) }
        }
        codes.remove(phone)
        val user = users.first { it.optString("phone") == phone }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user
        return ok(JSONObject().put("access_token", token).put("expires_at", "2027-12-31T00:00:00Z").put("user", user))
    }

    private fun item(audit: Audit, id: Long) = audit.items.find { it.id == id } ?: throw Reject(404, "not_found", "Позицію не знайдено")

    private fun quantity(p: JSONObject, key: String): BigDecimal? {
        if (p.isNull(key)) return null
        val v = p.get(key).toString().trim().replace(',', '.').toBigDecimalOrNull()
        if (v == null || v.signum() < 0) throw Reject(422, "validation_error", "Некоректна кількість")
        return v
    }

    private fun ok(body: JSONObject) = MockResponse().setResponseCode(200).setHeader("Content-Type", JSON).setBody(body.toString())

    private fun error(status: Int, code: String, detail: String, extra: (JSONObject) -> Unit = {}) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", JSON)
            .setBody(JSONObject().put("code", code).put("detail", detail).also(extra).toString())

    private companion object {
        const val JSON = "application/json"
        const val CODE_LIFETIME = 5 * 60 * 1000L
        const val MAX_ATTEMPTS = 5

        fun fmt(v: BigDecimal): String = if (v.signum() == 0) "0" else v.stripTrailingZeros().toPlainString()
    }
}
