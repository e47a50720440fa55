/*
 * A GeckoView that also passes each key-down code to handleKeyCode.
 */
package au.com.valnonix.mediaclient

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import org.mozilla.geckoview.GeckoView

class FusionGeckoView(context: Context, attrs: AttributeSet) : GeckoView(context, attrs) {

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // GeckoView's own handling still runs afterwards, and its result is returned.
        handleKeyCode(keyCode)

        return super.onKeyDown(keyCode, event)
    }
}
