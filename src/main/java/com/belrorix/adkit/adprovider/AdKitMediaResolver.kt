/*
 * Wraps an /ad request in a Single that runs on the io scheduler at each subscription, sending the
 * stored app id and the current slot id and wrapping the reply bytes in an AdKitAd.
 */
package com.belrorix.adkit.adprovider

import com.belrorix.adkit.AdKitAd
import com.belrorix.adkit.adregister.AdKitPreference
import com.belrorix.adkit.adregister.askAdServer
import io.reactivex.Single
import unnamed.AdKitSchedulers

class AdKitMediaResolver(private val serverUrl: String, private val preference: AdKitPreference) {
    fun getMedia(): Single<AdKitAd> = Single.fromCallable {
        // The Single errors here when no tweak has been emitted yet or its slot id is null.
        val slotId = preference.adTweakDataSubject.value?.publisherSlotId ?: error("No publisher slot id")
        AdKitAd(slotId, askAdServer("$serverUrl/ad", "appId" to preference.getAppId(), "slotId" to slotId))
    }.subscribeOn(AdKitSchedulers.background())
}
