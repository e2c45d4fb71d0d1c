/*
 * Shows the settings sheet when created and has no UI of its own.
 */
package com.evrabex.fpsswitcher

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Only hosts the sheet, which finishes this activity when it is dismissed. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the sheet itself, so it is shown only
        // once.
        if (savedInstanceState == null) {
            MoreBottomSheetFragment().show(supportFragmentManager, null)
        }
    }
}
