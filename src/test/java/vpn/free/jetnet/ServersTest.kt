/*
 * Tests of managing the server list through the main screen's menu and sheet. They cover clipboard
 * imports of share links and of custom JSON configs, import from a URL, selecting a server,
 * reordering by drag, and deleting duplicates or all servers. names reads the view model's cache
 * on each access, so a check always sees the current list.
 */
package vpn.free.jetnet

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ServersTest : AppTest() {
    private val names get() = activity.viewModel.serversCache.map { it.config.remarks }
    /**
     * Has a remarks field, which becomes the listed name, and one freedom outbound.
     */
    private val custom = """{"remarks": "My config", "outbounds": [{"protocol": "freedom"}]}"""

    /**
     * Puts a "junk" line between links, so the import must skip lines that do not parse. Each link
     * gets port index + 1, e.g. Germany 1 on 1 and Finland 2 on 2. It waits for the old count plus
     * the new one, so importing the same two links twice waits for 4.
     */
    private fun importLinks(vararg remarks: String) {
        val count = names.size + remarks.size
        copy(remarks.withIndex().joinToString("\njunk\n") { vmess(it.value, port = it.index + 1) })
        menu(R.id.import_clipboard)
        waitUntil { names.size == count }
    }

    private fun confirm(menuId: Int) {
        menu(menuId)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun importsShareLinksFromTheClipboard() {
        startApp()
        importLinks("Germany 1", "Finland 2")
        assertEquals(listOf("Germany 1", "Finland 2"), names)
        assertEquals("Imported 2 servers", ShadowToast.getTextOfLatestToast())
        importLinks("Germany 1", "Finland 2")
    }

    @Test
    fun importsCustomConfigFromTheClipboard() {
        startApp()
        copy(custom)
        menu(R.id.import_config_custom_clipboard)
        // Checked with no wait, so this import updates the cache before the menu call returns.
        assertEquals(listOf("My config"), names)
        copy("{\"remarks\": ")
        menu(R.id.import_config_custom_clipboard)
        // Truncated JSON yields the malformed message followed by the parser's " End of input"
        // text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_malformed_josn) + " End of input"))
        copy("")
        menu(R.id.import_config_custom_clipboard)
        assertEquals(app.getString(R.string.toast_none_data_clipboard), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importsCustomConfigFromAUrl() {
        startApp()
        // The clipboard holds the served address plus a path ending in .json.
        copy(serve { custom } + "/config.json")
        menu(R.id.import_config_custom_url)
        waitUntil { names == listOf("My config") }
        copy("notaurl")
        menu(R.id.import_config_custom_url)
        assertEquals(app.getString(R.string.toast_invalid_url), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectsAServerInTheSheet() {
        startApp()
        importLinks("Finland 1", "Germany 2")
        // Row 1 is Germany 2; the selection only takes effect after the sheet's start button.
        serverList().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        sheetWith(R.id.start_btn)!!.performClick()
        assertEquals("Germany", activity.findViewById<TextView>(R.id.server_reg).text.toString())
        // Germany 2 shows the region "Germany" and the de flag drawable.
        assertEquals(R.drawable.de, shadowOf(activity.findViewById<View>(R.id.contact).background).createdFromResId)
    }

    @Test
    fun reordersByDragging() {
        startApp()
        importLinks("Germany 1", "Finland 2")
        val rows = serverList()
        // Reads ItemTouchHelper's private callback by reflection. It relies on the helper being
        // the list's first item decoration, which attaching a helper adds.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(rows.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        callback.onMove(rows, rows.findViewHolderForAdapterPosition(0)!!, rows.findViewHolderForAdapterPosition(1)!!)
        // Reloading from storage shows that the move was saved, not only swapped on screen.
        activity.viewModel.reloadServerList()
        assertEquals(listOf("Finland 2", "Germany 1"), names)
    }

    @Test
    fun deletesDuplicateServers() {
        startApp()
        importLinks("Germany 1", "Finland 2")
        // Gets port 1 like Germany 1, so the two links differ only in their remarks. The copy is
        // what gets deleted, leaving the first two.
        importLinks("Germany 1 copy")
        confirm(R.id.del_duplicate_config)
        assertEquals(listOf("Germany 1", "Finland 2"), names)
    }

    @Test
    fun deletesAllServers() {
        startApp()
        importLinks("Germany 1", "Finland 2")
        confirm(R.id.del_all_config)
        assertEquals(emptyList<String>(), names)
    }
}
