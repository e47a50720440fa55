/*
 * Opens VideoActivity straight away and finishes itself, so pressing back from the video screen
 * does not return here.
 */
package au.com.valnonix.mediaclient

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startActivity(
            Intent(this, VideoActivity::class.java)
        )

        finish()
    }
}
