/*
 * Defines the listener callback and the four init and load outcomes it can receive, with failures
 * carrying their throwable.
 */
package com.belrorix.adkit.external

sealed interface AdsExternalEvent

fun interface AdsExternalEventListener {
    fun onEvent(event: AdsExternalEvent)
}

sealed class InternalAdKitEvent : AdsExternalEvent {
    /**
     * Wraps this event in a one-element list.
     */
    fun toExternalEvent() = listOf(this)
}

data object AdsInitSucceed : InternalAdKitEvent()

data class AdsInitFailed(val throwable: Throwable) : InternalAdKitEvent()

data object AdsLoadedSucceed : InternalAdKitEvent()

data class AdsLoadedFailed(val throwable: Throwable) : InternalAdKitEvent()
