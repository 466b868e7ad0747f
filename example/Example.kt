// What a host app does.
package example

import android.view.ViewGroup
import android.widget.TextView
import com.belrorix.adkit.external.InterstitialAdsActivity
import com.belrorix.adkit.framework.AdKitComponent
import java.util.concurrent.SynchronousQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.AdServer

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = AdServer()
        val app = RuntimeEnvironment.getApplication()
        // put blocks the listener's thread until take() receives the event, so each event must be
        // taken before the next one can be delivered.
        val events = SynchronousQueue<Any>()
        val kit = AdKitComponent.createAdKit(app, server.url)
        kit.setUpListener { events.put(it) }
        kit.init()
        kit.register(System.getProperty("appId", "example-app"))
        // registrations holds the query map of each /register call that the stub accepted, meaning
        // one with a non-empty appId.
        println("${events.take()}, server registrations: ${server.registrations}")
        kit.updateTweak(System.getProperty("slotId", "example-slot"))
        kit.loadAds()
        println(events.take())
        kit.playAds()
        // Robolectric records a started activity instead of launching it, so the activity is built
        // from nextStartedActivity to run its onCreate.
        val screen = Robolectric.buildActivity(InterstitialAdsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val views = screen.findViewById<ViewGroup>(android.R.id.content)!!
        // A loaded ad gives the image and then the Close button, which prints its text because
        // Button is a TextView; with no ad the activity finishes with no children.
        println("ad screen: finishing=${screen.isFinishing}, " + List(views.childCount) { (views.getChildAt(it) as? TextView)?.text ?: "image" })
        kit.destroy()
        server.stop()
    }
}
