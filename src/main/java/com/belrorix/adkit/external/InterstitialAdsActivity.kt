/*
 * Shows the latest loaded ad full screen with a Close button, reading the ad and the tweak from
 * AdKitComponent's subjects once, in onCreate. Close starts disabled for the tweak's delay. With
 * the end card enabled, the first click swaps in a gray card and the second click finishes.
 */
package com.belrorix.adkit.external

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.ImageView
import com.belrorix.adkit.config.TweakBooleanData
import com.belrorix.adkit.framework.AdKitComponent

class InterstitialAdsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no ad loaded yet, the activity finishes at once and adds no views.
        val ad = AdKitComponent.latestAds.value ?: return finish()
        val tweak = AdKitComponent.adTweakDataSubject.value
        val image = ImageView(this)
        image.setImageBitmap(BitmapFactory.decodeByteArray(ad.media, 0, ad.media.size))
        val close = Button(this)
        close.text = "Close"
        close.isEnabled = false
        close.setOnClickListener {
            // The ColorDrawable check lets the end card appear once; a click while it shows
            // finishes the activity.
            if (tweak?.endCardEnabled == TweakBooleanData.TRUE && image.drawable !is ColorDrawable) {
                image.setImageDrawable(ColorDrawable(Color.DKGRAY))
            } else {
                finish()
            }
        }
        // Seconds become milliseconds, so a delay of 5 enables the button after 5000 ms; a missing
        // tweak or delay enables it at 0 ms.
        close.postDelayed({ close.isEnabled = true }, (tweak?.dismissDelayTweakData?.delaySeconds ?: 0) * 1000)
        // The image is content child 0 and the button child 1; the tests find both by these
        // indexes.
        setContentView(image)
        addContentView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
