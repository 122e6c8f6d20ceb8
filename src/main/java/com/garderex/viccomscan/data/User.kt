/*
 * Holds the user returned by login and derives inventory access from its permission strings.
 * toJson() writes the same shape that from() reads, with the role name nested under "role".
 */
package com.garderex.viccomscan.data

import org.json.JSONArray
import org.json.JSONObject

/** Модель користувача, що повертає вхід. */
data class User(
    val id: Long,
    val name: String,
    val phone: String?,
    val roleName: String?,
    val permissions: List<String>,
) {
    /** Може реєструвати інвентаризацію: токенний доступ + доступ до сторінки інвентаризації. */
    val canUseInventory: Boolean
        get() = permissions.contains("api-access") &&
                permissions.contains("access-page-stock_inventory")

    /** JSON-подання користувача (зворотне до [from]). */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("phone", phone)
        .put("role", JSONObject().put("name", roleName))
        .put("permissions", JSONArray(permissions))

    companion object {
        fun from(o: JSONObject): User {
            // A missing permissions array produces an empty list: the range becomes 0 until 0, so
            // perms!! is never evaluated.
            val perms = o.optJSONArray("permissions")
            return User(
                id = o.getLong("id"),
                name = o.optString("name"),
                phone = o.str("phone"),
                roleName = o.optJSONObject("role")?.str("name"),
                permissions = (0 until (perms?.length() ?: 0)).map { perms!!.getString(it) },
            )
        }
    }
}
