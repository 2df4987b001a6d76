/*
 * Binds each entry of the view model's serversCache to a row. On every bind it reads the selected
 * guid and that server's last test result directly from MmkvManager. A tap, a run-state change and
 * a drag each cause a rebind, so the indicator follows what is stored at that moment. The list
 * that getItemCount and onBindViewHolder index must change before any notify call.
 */
package common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import vpn.free.jetnet.R
import vpn.free.jetnet.dto.EConfigType
import vpn.free.jetnet.handler.MmkvManager
import vpn.free.jetnet.ui.MainActivity

/** The rows of the stored servers; a tap selects one. The selected row shows the connection state. */
class ServerAdapter(private val activity: MainActivity) : RecyclerView.Adapter<ServerAdapter.MainViewHolder>() {
    private var isRunning = false

    override fun getItemCount() = activity.viewModel.serversCache.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val (guid, config) = activity.viewModel.serversCache[position]
        holder.name.text = config.remarks
        // A custom server has no single address, so a fixed label replaces host:port.
        holder.address.text = if (config.configType == EConfigType.CUSTOM) {
            activity.getString(R.string.server_customize_config)
        } else {
            "${config.address}:${config.port}"
        }
        // Empty until a test has stored a result for this guid.
        holder.testResult.text = MmkvManager.decodeServerTestResult(guid).orEmpty()
        holder.indicator.visibility = if (guid == MmkvManager.getSelectServer()) View.VISIBLE else View.INVISIBLE
        // isRunning picks only the indicator's color; the stored selection decides which row shows
        // it.
        holder.indicator.setBackgroundResource(if (isRunning) R.color.running else R.color.selected)
        // The tap only stores the selection. The whole list is then rebound, so the old row hides
        // its indicator and the new row shows it.
        holder.itemView.setOnClickListener {
            MmkvManager.setSelectServer(guid)
            notifyDataSetChanged()
        }
    }

    /**
     * Rebinds every row, so the selected row switches between the running and selected colors.
     */
    fun setRunning(isRunning: Boolean) {
        this.isRunning = isRunning
        notifyDataSetChanged()
    }

    /** Moves a dragged row; the stored order follows. */
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Updates the cache and the stored order together before the move animation, so a later
        // rebind or reload keeps the dragged order.
        activity.viewModel.swapServer(fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indicator: View = itemView.findViewById(R.id.indicator)
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val address: TextView = itemView.findViewById(R.id.tv_address)
        val testResult: TextView = itemView.findViewById(R.id.tv_test_result)
    }
}
