package vpn.free.jetnet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vpn.free.jetnet.ui.SplashActivity

class StartTest : AppTest() {
    @Test
    fun startsWithNoServerAndOffersToGoBack() {
        startApp()
        assertEquals(app.getString(R.string.not_connected_msg), status)
        idle(600)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        sheet.findViewById<android.view.View>(R.id.goback).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
