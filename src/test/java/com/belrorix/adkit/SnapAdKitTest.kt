/*
 * Robolectric tests that drive a kit from AdKitComponent against the local AdServer stub, queueing
 * listener events and checking them with next and assertFails. JUnit builds a new instance per
 * test, so each test gets its own server, kit and subjects. The tests cover re-registration rules,
 * listener replacement and destroy, device refusals, and loading and playing ads under different
 * tweaks.
 */
package com.belrorix.adkit

import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.ImageView
import com.belrorix.adkit.config.*
import com.belrorix.adkit.external.*
import com.belrorix.adkit.framework.AdKitComponent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AdServer

@RunWith(RobolectricTestRunner::class)
class SnapAdKitTest {
    private val server = AdServer()
    private val app = RuntimeEnvironment.getApplication()
    private val events = LinkedBlockingQueue<Any>()
    /**
     * The listener is attached at construction, so every event of every test lands in events.
     */
    private val kit = AdKitComponent.createAdKit(app, server.url).apply { setUpListener { events.add(it) } }

    @After
    fun stopServer() = server.stop()

    /**
     * poll gives null after the timeout, so null means no event arrived in that many seconds.
     */
    private fun next(seconds: Long = 5) = events.poll(seconds, SECONDS)

    /**
     * The event's string must contain the reason; a timeout yields "null" and fails.
     */
    private fun assertFails(reason: String) = "${next()}".let { assertTrue(it, reason in it) }

    private fun play(): InterstitialAdsActivity {
        kit.playAds()
        // The !! fails the test when playAds started no activity.
        return Robolectric.buildActivity(InterstitialAdsActivity::class.java, shadowOf(app).nextStartedActivity!!).setup().get()
    }

    private fun InterstitialAdsActivity.view(index: Int) = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(index)

    @Test
    fun registersTheBundleIdAgainOnlyForANewAppIdOrAnAgeAcross13AndFailsOnARefusal() {
        kit.init()
        // The stub should record a/20 for the first pair, nothing for the repeat, b/20 for the new
        // app id, b/13, nothing for 12, and b/14. Every round still expects AdsInitSucceed, even
        // when no request is sent.
        for ((appId, age) in listOf("a" to 20, "a" to 20, "b" to 20, "b" to 13, "b" to 12, "b" to 14)) {
            kit.updateTweak(null, age = age)
            kit.register(appId)
            assertEquals(AdsInitSucceed, next())
        }
        // The first registration is expected to send the application's package name as bundleId.
        assertEquals(app.packageName, server.registrations[0]["bundleId"])
        assertEquals(listOf("a20", "b20", "b13", "b14"), server.registrations.map { it["appId"] + it["age"] })
        // The stub answers an empty appId with 400 "no app id", which askAdServer puts into its
        // exception message.
        kit.register("")
        assertFails("400: no app id")
    }

    @Test
    fun onlyTheLatestListenerHearsEventsUntilDestroy() {
        val latest = LinkedBlockingQueue<Any>()
        kit.setUpListener { latest.add(it) }
        kit.register("app-1")
        assertEquals(AdsInitSucceed, latest.poll(5, SECONDS))
        // The replaced listener must receive nothing; this waits a second to be sure.
        assertNull(next(1))
        assertNull(latest.poll())
        kit.destroy()
        kit.register("app-1")
        // After destroy, even a new register must reach no listener.
        assertNull(latest.poll(1, SECONDS))
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    fun aTabletAndLandscapeAreRefused() {
        kit.register("app-1")
        assertFails("tablets")
        kit.loadAds()
        assertFails("Unsupported orientation")
    }

    @Test
    fun loadAdsNeedsASlotAndPlayAdsShowsTheLoadedAdUntilAdsAreDisabled() {
        // No ad is loaded yet, so the activity finishes in onCreate.
        assertTrue(play().isFinishing)
        kit.loadAds()
        // No tweak has been emitted yet, so the resolver has no slot id.
        assertFails("No publisher slot id")
        kit.updateTweak("slot-1")
        kit.register("app-1")
        assertEquals(AdsInitSucceed, next())
        kit.loadAds()
        assertEquals(AdsLoadedSucceed, next())
        assertEquals("slot-1", AdKitComponent.latestAds.value!!.slotId)
        var screen = play()
        assertEquals(32, (screen.view(0) as ImageView).drawable.intrinsicWidth)
        screen.view(1).performClick()
        assertTrue(screen.isFinishing)
        // The new screen reads this tweak: end card on and a 5-second close delay.
        kit.updateTweak("slot-1", endCardEnabled = TweakBooleanData.TRUE, dismissDelayTweakData = DismissDelayTweakData(5))
        screen = play()
        assertFalse(screen.view(1).isEnabled)
        // Advancing the main looper 5 seconds runs the button's 5000 ms postDelayed.
        shadowOf(getMainLooper()).idleFor(5, SECONDS)
        assertTrue(screen.view(1).isEnabled)
        // The first click shows the gray end card, and the second click at 378 finishes the
        // activity.
        screen.view(1).performClick()
        assertTrue((screen.view(0) as ImageView).drawable is ColorDrawable)
        assertFalse(screen.isFinishing)
        screen.view(1).performClick()
        assertTrue(screen.isFinishing)
        kit.updateTweak("slot-2", TweakBooleanData.TRUE)
        kit.loadAds()
        // After this tweak, loadAds is expected to send no event within a second.
        assertNull(next(1))
    }
}
