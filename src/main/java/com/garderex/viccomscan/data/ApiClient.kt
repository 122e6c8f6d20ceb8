package com.garderex.viccomscan.data

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the `/api/v1` surface.
 *
 *  - `Authorization: Bearer <token>` whenever a token is held;
 *  - `Accept-Language` is read from [lang] at call time, per request;
 *  - JSON error bodies are parsed into [ApiException]; a 401 from a token we held
 *    fires [onUnauthorized].
 */
class ApiClient(
    private val http: OkHttpClient,
    private val origin: () -> String,
    private val token: () -> String?,
    private val onUnauthorized: () -> Unit,
    private val lang: () -> String = { "uk" },
) {
    /**
     * One call to `/api/v1{path}`.
     *
     * A GET passes no body. A POST, PUT or PATCH with a null [body] still sends an
     * empty JSON object. [idempotencyKey] is sent as `Idempotency-Key` when given.
     */
    fun call(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        idempotencyKey: String? = null,
    ): JSONObject {
        // origin() must produce a parseable URL; otherwise `!!` throws a NullPointerException,
        // which is not wrapped.
        val url = "${origin()}/api/v1$path".toHttpUrlOrNull()!!.newBuilder().apply {
            for ((k, v) in query) addQueryParameter(k, v)
        }.build()

        // OkHttp rejects POST, PUT and PATCH without a body, so these send "{}" when no body is
        // given.
        val requestBody = when {
            body != null -> body.toString().toRequestBody(JSON)
            method == "POST" || method == "PUT" || method == "PATCH" ->
                "{}".toRequestBody(JSON)
            else -> null
        }

        // The token is read once, so the 401 check below refers to the token actually sent, not
        // one swapped in meanwhile.
        val held = token()
        val request = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Accept", "application/json")
            .header("Accept-Language", lang())
            .apply {
                if (held != null) header("Authorization", "Bearer $held")
                if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
            }
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    val failure = parseError(
                        response.code,
                        raw,
                        retryAfterSeconds = response.header("Retry-After"),
                    )
                    // Only a 401 for a request that carried a token clears the session; a 401
                    // during sign-in, sent without a token, is just thrown.
                    if (failure.isUnauthorized && held != null) onUnauthorized()
                    throw failure
                }
                return try {
                    // A blank success body, such as a 204, becomes an empty object.
                    if (raw.isBlank()) JSONObject() else JSONObject(raw)
                } catch (e: JSONException) {
                    // A success status whose body is not JSON is still reported as an error,
                    // keeping the status.
                    throw ApiException(response.code, "bad_response", "Некоректна відповідь сервера")
                }
            }
        } catch (e: IOException) {
            throw NetworkException(e)
        }
    }

    /**
     * Parse an error body: `code`, `detail` (falling back to `title`) and the
     * integer `attempts_left`; the retry delay comes from the `Retry-After` header.
     *
     * A body that is not JSON still yields an [ApiException] with the header's
     * [ApiException.retryAfter].
     */
    private fun parseError(status: Int, raw: String, retryAfterSeconds: String?): ApiException {
        // Only an integer number of seconds is accepted; an HTTP-date Retry-After, or an absent
        // one, gives null.
        val header = retryAfterSeconds?.trim()?.toIntOrNull()
        return try {
            val body = JSONObject(raw)
            ApiException(
                status = status,
                code = body.optString("code", "http_$status"),
                message = body.optString("detail", body.optString("title", "HTTP $status")),
                attemptsLeft = if (body.has("attempts_left")) body.optInt("attempts_left") else null,
                retryAfter = header,
            )
        } catch (e: JSONException) {
            ApiException(status, "http_$status", "HTTP $status", retryAfter = header)
        }
    }

    /**
     * A successful (or `304 Not Modified`) streaming response from the authenticated
     * `/api/v1` surface — the caller owns closing it. Any other status is turned into
     * an [ApiException].
     */
    fun open(path: String, query: Map<String, String> = emptyMap(), headers: Map<String, String> = emptyMap()): Response {
        val url = "${origin()}/api/v1$path".toHttpUrlOrNull()!!.newBuilder().apply {
            for ((k, v) in query) addQueryParameter(k, v)
        }.build()
        val held = token()
        val request = Request.Builder().url(url).get()
            .header("Accept", "application/json")
            .header("Accept-Language", lang())
            .apply {
                if (held != null) header("Authorization", "Bearer $held")
                // Caller headers go last and `header` replaces, so they can override Accept or
                // Authorization.
                for ((k, v) in headers) header(k, v)
            }
            .build()
        try {
            // On success or 304 the response stays open and the caller must close it; on failure
            // `use` closes it before throwing.
            val response = http.newCall(request).execute()
            // `304 Not Modified` is returned too; only a real failure becomes an error.
            if (response.code == 304 || response.isSuccessful) return response
            val raw = response.use { it.body?.string() } ?: ""
            val failure = parseError(response.code, raw, response.header("Retry-After"))
            if (failure.isUnauthorized && held != null) onUnauthorized()
            throw failure
        } catch (e: IOException) {
            throw NetworkException(e)
        }
    }

    /** POST one batch of operations to the audit's sync endpoint. */
    fun sync(auditId: Long, operations: JSONArray): JSONObject =
        call(
            method = "POST",
            path = "/inventory/audits/$auditId/sync",
            body = JSONObject().put("operations", operations),
        )

    /**
     * Verify that [candidate] serves this API: an unauthenticated GET of
     * `/api/v1/me` must answer 401 with the body `code` `unauthenticated`.
     *
     * Throws on any failure (bad address, transport, anything else answering).
     */
    fun probe(candidate: String) {
        val url = "$candidate/api/v1/me".toHttpUrlOrNull()
            ?: throw ApiException(0, "bad_url", "Некоректна адреса")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build()
        try {
            http.newCall(request).execute().use { response ->
                // A body that is not JSON yields an empty code.
                val code = try {
                    JSONObject(response.body?.string() ?: "").optString("code")
                } catch (_: JSONException) {
                    ""
                }
                // Any other answer is rejected, including a 200 or a 401 with a different code.
                if (!(response.code == 401 && code == "unauthenticated")) {
                    throw ApiException(
                        response.code,
                        "not_viccom_api",
                        "За цією адресою немає API NORDA",
                    )
                }
            }
        } catch (e: IOException) {
            throw NetworkException(e)
        }
    }

    /** GET /languages — (code, name) pairs. */
    fun languages(): List<Pair<String, String>> {
        val data = call("GET", "/languages").getJSONArray("data")
        return (0 until data.length()).map {
            val o = data.getJSONObject(it)
            // The name falls back to the code when absent.
            o.getString("code") to o.optString("name", o.getString("code"))
        }
    }

    /** POST /auth/otp/request → the server's seconds to resend (60 when absent). */
    fun requestOtp(phone: String): Int =
        call(
            method = "POST",
            path = "/auth/otp/request",
            body = JSONObject().put("phone", phone),
        ).optInt("resend_in", 60)

    /** POST /auth/otp/verify. */
    fun verifyOtp(phone: String, code: String, deviceName: String): LoginResult {
        val data = call(
            method = "POST",
            path = "/auth/otp/verify",
            body = JSONObject()
                .put("phone", phone)
                .put("code", code)
                .put("device_name", deviceName),
        )
        return LoginResult(
            token = data.getString("access_token"),
            expiresAt = data.optString("expires_at").ifEmpty { null },
            user = User.from(data.getJSONObject("user")),
        )
    }

    /** GET /me. */
    fun me(): User {
        val data = call("GET", "/me")
        // The user is read from `data` when present, otherwise from the top level.
        val inner = data.optJSONObject("data")
        return User.from(inner ?: data)
    }

    /** POST /auth/logout. */
    fun logout() {
        call("POST", "/auth/logout")
    }

    /** GET /inventory/audits — one page, optionally filtered by status and search. */
    fun audits(page: Int, perPage: Int = 20, status: String? = null, search: String? = null): AuditPage {
        val query = mutableMapOf("page" to page.toString(), "per_page" to perPage.toString())
        if (status != null) query["status"] = status
        // A blank search is left out; otherwise it is trimmed.
        if (!search.isNullOrBlank()) query["search"] = search.trim()
        val envelope = call("GET", "/inventory/audits", query = query)
        val data = envelope.getJSONArray("data")
        val meta = envelope.optJSONObject("meta")
        return AuditPage(
            items = (0 until data.length()).map { Audit.from(data.getJSONObject(it)) },
            currentPage = meta?.optInt("current_page", page) ?: page,
            lastPage = meta?.optInt("last_page", page) ?: page,
            total = meta?.optInt("total", data.length()) ?: data.length(),
        )
    }

    /** GET /inventory/audits/{id} — the audit and its summary. */
    fun audit(id: Long): AuditDetail {
        val data = call("GET", "/inventory/audits/$id")
        return AuditDetail(
            audit = Audit.from(data.getJSONObject("data")),
            summary = Summary.from(data.getJSONObject("summary")),
        )
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()!!
    }
}
