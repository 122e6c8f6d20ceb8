/*
 * Tests two pieces that need no server. Qty parses, formats and does clamped arithmetic on
 * quantity strings. TokenStore seals the token in shared preferences so it is not stored readable,
 * and any altered byte makes reading fail.
 */
package com.garderex.viccomscan.data

import com.garderex.viccomscan.stubs.AndroidKeyStoreStub
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun qtyParsesCommaFormatsPlainlyAndClampsAtZero() {
        assertEquals(BigDecimal("1.5"), Qty.parse(" 1,5 "))
        assertNull(Qty.parse(" "))
        assertNull(Qty.parse("1.5.2"))
        assertEquals("12", Qty.format(BigDecimal("12.0000")))
        assertEquals("0", Qty.format(BigDecimal("0.00")))
        // 2 minus 5 would be −3, so plus clamps it to 0. An empty string counts as 0, and
        // unparseable text gives null.
        assertEquals("0", Qty.plus("2", -5))
        assertEquals("1", Qty.plus("", 1))
        assertNull(Qty.plus("x", 1))
    }

    @Test
    fun tokenStoreSealsTokenAndRefusesTamperedData() {
        AndroidKeyStoreStub.install()
        val ctx = RuntimeEnvironment.getApplication()
        TokenStore(ctx).put("secret-token")
        assertEquals("secret-token", TokenStore(ctx).get())
        val prefs = ctx.getSharedPreferences("secure_token", 0)
        val sealed = android.util.Base64.decode(prefs.getString("token", null), 0)
        assertEquals(false, String(sealed, Charsets.ISO_8859_1).contains("secret-token"))
        // Flipping one bit of the sealed bytes must make get() return null rather than a wrong
        // token.
        sealed[20] = (sealed[20].toInt() xor 1).toByte()
        prefs.edit().putString("token", android.util.Base64.encodeToString(sealed, 2)).commit()
        assertNull(TokenStore(ctx).get())
        TokenStore(ctx).clear()
        assertNull(TokenStore(ctx).get())
    }
}
