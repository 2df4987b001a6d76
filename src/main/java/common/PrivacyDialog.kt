/*
 * Shows the privacy policy title and text in an alert whose only button, OK, just dismisses it. As
 * a DialogFragment, the fragment manager rebuilds it after a configuration change.
 */
package common

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import vpn.free.jetnet.R

class PrivacyDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.privacy_policy)
            .setMessage(R.string.privacy_text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
