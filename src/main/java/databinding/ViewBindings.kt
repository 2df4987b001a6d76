/* View bindings of the layouts that MainActivity inflates, as the view-binding generator makes them. */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import vpn.free.jetnet.R

/**
 * Holds the views of activity_main, whose root must be a DrawerLayout. Each field is looked up
 * once, when the binding is built, so every id must exist in the layout or construction fails.
 */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    val autoServer: SwitchCompat = root.findViewById(R.id.auto_server)
    val banner: LinearLayout = root.findViewById(R.id.banner)
    val bannerBtn: Button = root.findViewById(R.id.banner_btn)
    val bannerTxt: TextView = root.findViewById(R.id.banner_txt)
    val con: TextView = root.findViewById(R.id.con)
    val contact: View = root.findViewById(R.id.contact)
    /**
     * The root itself, not a lookup.
     */
    val drawerLayout: DrawerLayout = root
    val fab: FrameLayout = root.findViewById(R.id.fab)
    val fab1: Button = root.findViewById(R.id.fab1)
    val idleIcon: View = root.findViewById(R.id.idle_icon)
    val imageg: ImageView = root.findViewById(R.id.imageg)
    val iplay: ImageView = root.findViewById(R.id.iplay)
    val load: ProgressBar = root.findViewById(R.id.load)
    val lytTime: LinearLayout = root.findViewById(R.id.lyt_time)
    val navView: NavigationView = root.findViewById(R.id.nav_view)
    val playIcon: ImageView = root.findViewById(R.id.play_icon)
    val rec: View = root.findViewById(R.id.rec)
    val serverReg: TextView = root.findViewById(R.id.server_reg)
    val stop: ImageView = root.findViewById(R.id.stop)
    val timeText: TextView = root.findViewById(R.id.time_text)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}

/**
 * Views of the server_list layout, which holds the server rows and the start and close buttons;
 * its root must be a LinearLayout. inflate follows the same pattern as ActivityMainBinding's.
 */
class ServerListBinding private constructor(val root: LinearLayout) {
    val closeBtn: Button = root.findViewById(R.id.close_btn)
    val serverList: RecyclerView = root.findViewById(R.id.server_list)
    val startBtn: Button = root.findViewById(R.id.start_btn)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ServerListBinding(inflater.inflate(R.layout.server_list, null, false) as LinearLayout)
    }
}

/**
 * Views of close_dialog; its root must be a LinearLayout.
 */
class CloseDialogBinding private constructor(val root: LinearLayout) {
    val goback: Button = root.findViewById(R.id.goback)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            CloseDialogBinding(inflater.inflate(R.layout.close_dialog, null, false) as LinearLayout)
    }
}

/**
 * Views of rate_dialog. Both this layout and rate_us have an id named rateus, and each binding
 * looks it up in its own layout only.
 */
class RateDialogBinding private constructor(val root: LinearLayout) {
    val contact: Button = root.findViewById(R.id.contact)
    val maybeLater: Button = root.findViewById(R.id.maybe_later)
    val rateus: Button = root.findViewById(R.id.rateus)
    val text14: TextView = root.findViewById(R.id.text14)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            RateDialogBinding(inflater.inflate(R.layout.rate_dialog, null, false) as LinearLayout)
    }
}

/**
 * Views of the single-button rate_us layout; its root must be a LinearLayout.
 */
class RateUsBinding private constructor(val root: LinearLayout) {
    val rateus: Button = root.findViewById(R.id.rateus)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            RateUsBinding(inflater.inflate(R.layout.rate_us, null, false) as LinearLayout)
    }
}

/**
 * Views of update_dialog, with a button that accepts the update and one that puts it off; its root
 * must be a LinearLayout.
 */
class UpdateDialogBinding private constructor(val root: LinearLayout) {
    val maybeLater: Button = root.findViewById(R.id.maybe_later)
    val update: Button = root.findViewById(R.id.update)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            UpdateDialogBinding(inflater.inflate(R.layout.update_dialog, null, false) as LinearLayout)
    }
}
