/*
 * Builds a SnapAdKit and wires one preference store, tweak subject and location manager into the
 * registerer, the resolver and the kit. Each createAdKit call replaces both shared subjects, and
 * InterstitialAdsActivity reads them statically. As a result, only the most recently created kit's
 * ads and tweaks reach the ad screen.
 */
package com.belrorix.adkit.framework

import android.content.Context
import com.belrorix.adkit.AdKitAd
import com.belrorix.adkit.SnapAdKit
import com.belrorix.adkit.addisposable.AdKitUserSessionDisposable
import com.belrorix.adkit.adprovider.AdKitMediaResolver
import com.belrorix.adkit.adregister.AdKitPreference
import com.belrorix.adkit.adregister.AdRegisterer
import com.belrorix.adkit.config.AdKitTweakData
import com.belrorix.adkit.util.AdKitLocationManager
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import javax.inject.Provider
import unnamed.AdKitLogger
import unnamed.DisposableManager
import unnamed.Scheduler

class AdExternalContextProvider(val context: Context?)

object AdKitComponent {
    /**
     * These are var because createAdKit swaps them, so a reader must fetch the current field, not
     * keep an earlier subject.
     */
    var latestAds = BehaviorSubject.create<AdKitAd>()
    var adTweakDataSubject = BehaviorSubject.create<AdKitTweakData>()

    fun createAdKit(context: Context, serverUrl: String): SnapAdKit {
        latestAds = BehaviorSubject.create()
        adTweakDataSubject = BehaviorSubject.create()
        // Everything gets the application context, so the kit does not keep a caller's Activity.
        val app = context.applicationContext
        val preference = AdKitPreference(app, adTweakDataSubject)
        val location = AdKitLocationManager(app)
        val contextProvider = AdExternalContextProvider(app)
        return SnapAdKit(
            AdKitLogger(), AdKitUserSessionDisposable(), DisposableManager(), AdRegisterer(serverUrl, preference, location),
            Provider { contextProvider }, Provider { AdKitMediaResolver(serverUrl, preference) }, preference, adTweakDataSubject,
            PublishSubject.create(), Scheduler(), latestAds, location
        )
    }
}
