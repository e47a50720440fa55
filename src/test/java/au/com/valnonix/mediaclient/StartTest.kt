package au.com.valnonix.mediaclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun startShowsVersionAndPanel() {
        val activity = launch().get()
        assertEquals(FusionConfig.version, activity.text(R.id.app_version))
        assertTrue(activity.shown(R.id.panel_view))
    }
}
