/*
 * Turns a streaming JsonReader into org.json trees by recursion: readValue peeks the next token
 * and hands objects and arrays to readObject or readArray, which call readValue again for each
 * member.
 */
package com.garderex.viccomscan.data

import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONArray
import org.json.JSONObject

// Читання JSON зі стріму в об'єкти org.json, без проміжного String.
private fun readValue(r: JsonReader): Any = when (r.peek()) {
    JsonToken.BEGIN_OBJECT -> readObject(r)
    JsonToken.BEGIN_ARRAY -> readArray(r)
    JsonToken.STRING -> r.nextString()
    // Ціле — як Long, інакше Double.
    JsonToken.NUMBER -> r.nextString().let { s -> s.toLongOrNull() ?: s.toDouble() }
    JsonToken.BOOLEAN -> r.nextBoolean()
    // JSON null becomes JSONObject.NULL, so the object keeps the key instead of dropping it.
    JsonToken.NULL -> { r.nextNull(); JSONObject.NULL }
    else -> { r.skipValue(); JSONObject.NULL }
}

internal fun readObject(r: JsonReader): JSONObject =
    JSONObject().apply {
        r.beginObject()
        while (r.hasNext()) put(r.nextName(), readValue(r))
        r.endObject()
    }

private fun readArray(r: JsonReader): JSONArray =
    JSONArray().apply {
        r.beginArray()
        while (r.hasNext()) put(readValue(r))
        r.endArray()
    }
