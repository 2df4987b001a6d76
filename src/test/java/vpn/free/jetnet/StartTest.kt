/*
 * Tests of the main screen without connecting: the empty-state sheet leading to SplashActivity,
 * keeping the auto-server switch, and the drawer's privacy, rate and share items. They also cover
 * back handling with the drawer, the update sheet, how often the rate sheet appears, and the
 * banner. Launched activities are read from the shadow's queue after each click.
 */
package vpn.free.jetnet

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import common.PrivacyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vpn.free.jetnet.ui.SplashActivity

class StartTest : AppTest() {
    /**
     * Robolectric's getNextStartedActivity takes the intent off the queue, so each read sees the
     * next one.
     */
    private val nextStarted: Intent get() = shadowOf(activity).nextStartedActivity

    @Test
    fun startsWithNoServerAndOffersToGoBack() {
        startApp()
        assertEquals(app.getString(R.string.not_connected_msg), status)
        idle(600)
        // With no server stored, the sheet appears after 600 ms and its button starts
        // SplashActivity.
        sheetWith(R.id.goback)!!.performClick()
        assertEquals(SplashActivity::class.java.name, nextStarted.component!!.className)
    }

    @Test
    fun autoServerSwitchIsKept() {
        startApp()
        // The switch starts on, so one click turns it off. The second launch must show it
        // unchecked, which shows the choice persists.
        activity.findViewById<SwitchCompat>(R.id.auto_server).performClick()
        assertEquals(app.getString(R.string.auto_server_off), ShadowToast.getTextOfLatestToast())
        startApp()
        assertFalse(activity.findViewById<SwitchCompat>(R.id.auto_server).isChecked)
    }

    @Test
    fun drawerOffersPrivacyRatingAndSharing() {
        startApp()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.privacy_draw, 0)
        // Lets the fragment transaction run before the dialog is looked up by tag.
        idle()
        assertTrue((activity.supportFragmentManager.findFragmentByTag("PrivacyDialogFragment") as PrivacyDialog).dialog!!.isShowing)
        menu.performIdentifierAction(R.id.rate_draw, 0)
        assertTrue(sheetWith(R.id.text14) != null)
        menu.performIdentifierAction(R.id.share_draw, 0)
        assertEquals(Intent.ACTION_CHOOSER, nextStarted.action)
    }

    @Test
    fun backClosesTheDrawerThenTheTask() {
        startApp()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, back only closes it and the activity keeps running; the next back
        // finishes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        drawer.closeDrawer(GravityCompat.START, false) // as its animation would end
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateSheetOpensTheLinkOrTheStore() {
        settings.encode("update_version", 22)
        settings.encode("update_link", "https://example.com/app.apk")
        startApp()
        // The update sheet is expected after 1100 ms of idling.
        idle(1100)
        sheetWith(R.id.update)!!.performClick()
        assertEquals("https://example.com/app.apk", nextStarted.dataString)
        settings.encode("update_link", "com.example.next")
        startApp()
        idle(1100)
        sheetWith(R.id.update)!!.performClick()
        assertEquals("market://details?id=com.example.next", nextStarted.dataString)
    }

    @Test
    fun rateSheetOnEveryThirdResumeUntilRated() {
        ShadowVpnService.setPrepareResult(null)
        startApp()
        controller.pause().resume()
        // The first pause/resume after start shows no rate sheet, and the second brings it.
        assertTrue(sheetWith(R.id.text14) == null)
        controller.pause().resume()
        sheetWith(R.id.maybe_later)!!.performClick()
        // Rating opens this app's own store page. The three resumes after it must show no sheet.
        sheetWith(R.id.rateus)!!.performClick()
        assertEquals("market://details?id=vpn.free.jetnet", nextStarted.dataString)
        repeat(3) { controller.pause().resume() }
        assertTrue(sheetWith(R.id.text14) == null)
    }

    @Test
    fun bannerShowsAndOpensItsAddress() {
        settings.encode("show_banner", "show")
        settings.encode("banner_txt", "New servers")
        settings.encode("banner_url", "https://example.com/news")
        startApp()
        // With show_banner set to "show", the banner shows banner_txt, and its button opens
        // banner_url.
        assertEquals("New servers", activity.findViewById<TextView>(R.id.banner_txt).text.toString())
        activity.findViewById<View>(R.id.banner_btn).performClick()
        assertEquals("https://example.com/news", nextStarted.dataString)
    }
}
