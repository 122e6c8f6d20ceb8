package com.garderex.viccomscan.ui

import android.widget.LinearLayout
import com.garderex.viccomscan.R
import com.garderex.viccomscan.app
import com.garderex.viccomscan.signIn
import com.garderex.viccomscan.start
import com.garderex.viccomscan.stubs.ErpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val erp = ErpServer().apply { start() }

    @After fun stop() = erp.stop()

    @Test
    fun signInWithPrintedCodeOpensMainScreen() {
        val login = signIn(erp)
        assertTrue(app.session.isLoggedIn())
        assertEquals("Олена Коваль", app.session.user!!.name)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = start(MainActivity::class.java, next)
        assertEquals(3, main.findViewById<LinearLayout>(R.id.nav).childCount)
    }
}
