/*
 * Keeps ad settings in the "adkit" shared preferences and registers the app with the ad server.
 * AdKitPreference pairs these stored values with the latest tweak from a BehaviorSubject that
 * other parts also hold. AdRegisterer reads both on the io scheduler and sends one /register
 * request, then saves the age and clears the force flag, so later calls send nothing until that
 * flag is set true again. askAdServer is the blocking HTTP GET used for both registration and ad
 * fetching.
 */
package com.belrorix.adkit.adregister

import android.content.Context
import com.belrorix.adkit.config.AdKitTweakData
import com.belrorix.adkit.config.TweakBooleanData
import com.belrorix.adkit.util.AdKitLocationManager
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import unnamed.AdKitSchedulers

class AdKitPreference(context: Context, val adTweakDataSubject: BehaviorSubject<AdKitTweakData>) {
    private val preferences = context.getSharedPreferences("adkit", Context.MODE_PRIVATE)

    var bundleId: String?
        get() = preferences.getString("bundleId", null)
        set(value) = preferences.edit().putString("bundleId", value).apply()

    fun getAppId() = preferences.getString("appId", null)

    fun setAppId(appId: String) = preferences.edit().putString("appId", appId).apply()

    /**
     * Gives 20 until an age has been stored.
     */
    fun getAge() = preferences.getInt("age", 20)

    fun setAge(age: Int) = preferences.edit().putInt("age", age).apply()

    /**
     * Defaults to true, so the first register() on fresh preferences sends a request.
     */
    fun shouldForceRegistration() = preferences.getBoolean("force", true)

    fun setShouldForceRegistration(force: Boolean) = preferences.edit().putBoolean("force", force).apply()

    /**
     * False when no tweak was emitted or its adsDisabled is null or FALSE.
     */
    fun adDisabled() = adTweakDataSubject.value?.adsDisabled == TweakBooleanData.TRUE
}

class AdRegisterer(private val serverUrl: String, private val preference: AdKitPreference, private val location: AdKitLocationManager) {
    fun register(): Completable = Completable.fromAction {
        if (preference.shouldForceRegistration()) {
            // Because age is non-null in AdKitTweakData, any emitted tweak's age wins; the stored
            // age is used only before the first tweak.
            val age = preference.adTweakDataSubject.value?.age ?: preference.getAge()
            // Null when no location is cached; askAdServer then leaves out the location parameter
            // entirely.
            val latLong = location.currentLocation?.let { "${it.latitude},${it.longitude}" }
            // A non-200 answer throws here, before the two saves below, so a failed registration
            // keeps the force flag and the old age, and the Completable errors.
            askAdServer("$serverUrl/register", "appId" to preference.getAppId(), "bundleId" to preference.bundleId, "age" to age, "location" to latLong)
            preference.setAge(age)
            preference.setShouldForceRegistration(false)
        }
    }.subscribeOn(AdKitSchedulers.background())
}

internal fun askAdServer(url: String, vararg query: Pair<String, Any?>): ByteArray {
    // Null values are dropped and the others are stringified and URL-encoded, but the keys are not
    // encoded; for example ("appId","a b"), ("bundleId",null), ("age",20) gives appId=a+b&age=20.
    val parameters = query.filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode("${it.second}", "UTF-8")}" }
    val connection = URL("$url?$parameters").openConnection() as HttpURLConnection
    // Reading responseCode sends the request; any other code throws IllegalStateException carrying
    // the error body, which listeners can then see in a failure event.
    if (connection.responseCode != 200) {
        error("Ad server answered ${connection.responseCode}: ${connection.errorStream.reader().readText()}")
    }
    return connection.inputStream.readBytes()
}
