/*
 * Checks that the app keeps a separate local store per signed-in server and user, and that signing
 * out drops the open store while that user's downloads remain for their next sign-in.
 */
package com.garderex.viccomscan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest : ErpTest() {
    @Test
    fun eachServerAndUserGetsItsOwnStore() {
        signedIn(erp)
        val first = app.store()
        val counting = app.counting()
        app.loader.load(first, 101)
        // Counting is cached per session, so a second call returns the same instance.
        assertSame(counting, app.counting())

        app.session.clear()
        assertNull(app.storeOrNull())
        signedIn(erp, "+380671112233")
        val other = app.store()
        assertNotSame(first, other)
        assertEquals(emptySet<Long>(), other.downloadedIds())
        assertNotSame(counting, app.counting())

        app.session.clear()
        signedIn(erp)
        assertEquals(setOf(101L), app.store().downloadedIds())
    }
}
