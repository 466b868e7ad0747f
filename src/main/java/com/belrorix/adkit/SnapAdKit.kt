/*
 * Coordinates an ad SDK's lifecycle: it stores the package name, registers an app id, loads ad
 * media, launches the interstitial activity and relays internal events to one external listener.
 * Results of register and loadAds are pushed as events into a PublishSubject. setUpListener
 * subscribes to that subject once, and each event is converted to external events for whichever
 * listener is current. A PublishSubject does not replay, so events emitted before setUpListener
 * are lost. Loaded media goes into the latestAds BehaviorSubject and tweak settings into
 * adTweakDataSubject.
 */
package com.belrorix.adkit

import android.content.Intent
import android.content.res.Configuration
import com.belrorix.adkit.addisposable.AdKitUserSessionDisposable
import com.belrorix.adkit.adprovider.AdKitMediaResolver
import com.belrorix.adkit.adregister.AdKitPreference
import com.belrorix.adkit.adregister.AdRegisterer
import com.belrorix.adkit.config.AdKitTweakData
import com.belrorix.adkit.config.DismissDelayTweakData
import com.belrorix.adkit.config.TweakBooleanData
import com.belrorix.adkit.external.AdsExternalEventListener
import com.belrorix.adkit.external.AdsInitFailed
import com.belrorix.adkit.external.AdsInitSucceed
import com.belrorix.adkit.external.AdsLoadedFailed
import com.belrorix.adkit.external.AdsLoadedSucceed
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.external.InterstitialAdsActivity
import com.belrorix.adkit.framework.AdExternalContextProvider
import com.belrorix.adkit.util.AdKitLocationManager
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import javax.inject.Provider
import unnamed.AdKitLogger
import unnamed.AdKitSchedulers
import unnamed.DisposableManager
import unnamed.Scheduler
import unnamed.ThrowableUtils

class SnapAdKit(
    private val logger: AdKitLogger,
    private val adKitUserSessionDisposable: AdKitUserSessionDisposable,
    private val disposableManager: DisposableManager,
    private val adRegisterer: AdRegisterer,
    private val adContextProvider: Provider<AdExternalContextProvider>,
    private val adMediaResolverProvider: Provider<AdKitMediaResolver>,
    private val preference: AdKitPreference,
    private val adTweakDataSubject: BehaviorSubject<AdKitTweakData>,
    private val adkitInternalEventSubject: PublishSubject<InternalAdKitEvent>,
    private val scheduler: Scheduler,
    private val latestAds: BehaviorSubject<AdKitAd>,
    private val adKitLocationManager: AdKitLocationManager
) {

    companion object {
        const val TAG = "SnapAdKit"
    }

    /**
     * Only the most recently set listener is called; setting null silences events while the
     * subscription stays active.
     */
    private var externalListener: AdsExternalEventListener? = null
    /**
     * The one subscription to the internal event stream; setUpListener checks it so it never
     * subscribes twice while it is live.
     */
    private var subscription: Disposable? = null

    /**
     * Fetched from its provider on the first loadAds call only, then reused.
     */
    private val adMediaResolver: AdKitMediaResolver by lazy {
        adMediaResolverProvider.get()
    }

    /**
     * True for large or xlarge screen layouts; a null context counts as not a tablet, so register
     * carries on.
     */
    private fun checkIsTablet(): Boolean {
        val context = adContextProvider.get().context
        return context != null && ((context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
    }

    /**
     * One internal event can map to several external events or none; each is dropped if no
     * listener is set.
     */
    private fun emitExternalEvents(event: InternalAdKitEvent) {
        logger.ads(TAG, "Got event $event")
        event.toExternalEvent().forEach {
            externalListener?.onEvent(it)
        }
    }

    /**
     * Clears the listener first so no later events reach it, then hands cleanup to the disposable
     * manager and the user-session disposable.
     */
    fun destroy() {
        externalListener = null
        disposableManager.clearDisposedDisposables()
        adKitUserSessionDisposable.clear()
    }

    /**
     * Saves the package name as the bundle id; if the context or package name is missing it only
     * logs, and any earlier bundleId stays.
     */
    fun init() {
        val context = adContextProvider.get().context
        if (context == null) {
            logger.ads(TAG, "Application context is null, aborting init")
            return
        }
        val pkg = context.packageName
        if (pkg == null) {
            logger.ads(TAG, "Application package name cannot be null")
            return
        }
        preference.bundleId = pkg
    }

    fun loadAds() {
        if (preference.adDisabled()) {
            logger.ads(TAG, "Ads disabled, please retry in 24 hours...")
            return
        }

        // Any value other than portrait fails here, including a null context, because null !=
        // ORIENTATION_PORTRAIT. Disabled ads return above without emitting any event.
        if (adContextProvider.get().context?.resources?.configuration?.orientation != Configuration.ORIENTATION_PORTRAIT) {
            logger.ads(TAG, "Unsupported orientation, please use Configuration.ORIENTATION_PORTRAIT")
            adkitInternalEventSubject.onNext(AdsLoadedFailed(Throwable("Unsupported orientation, please load ads in portrait orientation only")))
            return
        }

        // On success the media replaces latestAds' value, so later subscribers to that
        // BehaviorSubject get the newest ad. The disposable manager keeps the subscription.
        adMediaResolver.getMedia()
            .observeOn(AdKitSchedulers.background())
            .subscribe(
                { media ->
                    latestAds.onNext(media)
                    logger.ads(TAG, "Loaded Ads succeed")
                    adkitInternalEventSubject.onNext(AdsLoadedSucceed)
                },
                { throwable ->
                    logger.ads(TAG, ThrowableUtils.describe(throwable))
                    adkitInternalEventSubject.onNext(AdsLoadedFailed(throwable))
                }
            ).also { disposableManager.addDiposable(it) }
    }

    fun playAds() = adContextProvider.get().context?.let { context ->
        val intent = Intent(context, InterstitialAdsActivity::class.java).also {
            // Needed when the context is not an Activity, since starting an activity from a
            // non-Activity context requires a new task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } ?: logger.ads(TAG, "Context is not loaded!")

    /**
     * A changed app id forces re-registration; the id is saved even when the tablet check below
     * then fails.
     */
    fun register(appId: String) {
        if (preference.getAppId() != appId) {
            preference.setShouldForceRegistration(true)
        }
        preference.setAppId(appId)
        if (checkIsTablet()) {
            adkitInternalEventSubject.onNext(AdsInitFailed(Throwable("Ad init failed, Ad Kit cannot be used on tablets")))
            return
        }

        // The location is refreshed before registration starts.
        adKitLocationManager.updateCurrentLocation()
        adRegisterer.register().subscribe(
            {
                adkitInternalEventSubject.onNext(AdsInitSucceed)
            },
            { throwable ->
                logger.ads(TAG, "Ad init failed ${ThrowableUtils.describe(throwable)}")
                adkitInternalEventSubject.onNext(AdsInitFailed(throwable))
            }
        ).also { disposableManager.addDiposable(it) }
    }

    fun setUpListener(listener: AdsExternalEventListener?){
        externalListener = listener
        // Only the latest listener receives events.
        if (subscription?.isDisposed == false) return
        // Events are delivered on a computation scheduler, so the listener is called off the
        // caller's thread.
        adkitInternalEventSubject.observeOn(scheduler.computation(TAG)).subscribe(
            { event ->
                emitExternalEvents(event)
            },
            { throwable ->
                logger.ads(TAG, "Unable to emit external events $throwable")
            }
        ).also { subscription = it; disposableManager.addDiposable(it)}
    }

    /**
     * Generates Java overloads for the trailing default parameters.
     */
    @JvmOverloads
    fun updateTweak(
        publisherSlotId: String?,
        adsDisabled: TweakBooleanData? = TweakBooleanData.FALSE,
        age: Int = 20,
        endCardEnabled: TweakBooleanData? = TweakBooleanData.FALSE,
        dismissDelayTweakData: DismissDelayTweakData? = DismissDelayTweakData()
    ){
        // An existing value is copied, so fields other than these five keep their values; with no
        // value yet, a fresh object is emitted.
        val originalTweakData = adTweakDataSubject.value
        if(originalTweakData != null){
            adTweakDataSubject.onNext(
                originalTweakData.copy(
                    publisherSlotId = publisherSlotId,
                    adsDisabled = adsDisabled,
                    age = age,
                    endCardEnabled = endCardEnabled,
                    dismissDelayTweakData = dismissDelayTweakData
                )
            )
        } else {
            adTweakDataSubject.onNext(
                AdKitTweakData(
                    publisherSlotId = publisherSlotId,
                    adsDisabled = adsDisabled,
                    age = age,
                    endCardEnabled = endCardEnabled,
                    dismissDelayTweakData = dismissDelayTweakData
                )
            )
        }

        with(preference){
            // Forces re-registration only when age crosses the 13 boundary against the stored age:
            // stored 20, new 13 forces it; stored 15, new 14 does not.
            if(getAge() > 13 && age <= 13 || getAge() <= 13 && age > 13){
                setShouldForceRegistration(true)
            }
        }
    }
}
