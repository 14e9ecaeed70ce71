/*
 * Shows the settings screen built from R.xml.settings and wires three of its entries to actions:
 * the help page, a manual update check and the about screen. Every other entry only stores its
 * value.
 */
package com.lanlero.watchfacereplace

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.lanlero.watchfacereplace.utils.UpdateAndHelpUtils

/**
 * Settings and help. The settings are stored in the default preferences file, where SAndI reads them.
 */
class SHActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
            onClick("help") { UpdateAndHelpUtils.openHelp() }
            onClick("checkUpdate") { UpdateAndHelpUtils.checkUpdate(true) }
            onClick("about") { startActivity(Intent(requireContext(), AboutActivity::class.java)) }
        }

        private fun onClick(key: String, action: () -> Unit) {
            // The !! fails at once if R.xml.settings lacks the key; returning true marks the click
            // as handled.
            findPreference<Preference>(key)!!.setOnPreferenceClickListener {
                action()
                true
            }
        }
    }
}
