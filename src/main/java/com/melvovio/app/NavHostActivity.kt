/*
 * Activity whose creation only forwards the saved state to AppCompatActivity.
 */
package com.melvovio.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class NavHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
