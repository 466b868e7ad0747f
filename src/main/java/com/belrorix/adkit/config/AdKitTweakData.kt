/*
 * Holds the tweakable ad settings; TweakBooleanData fields may be null, which its readers treat
 * like FALSE.
 */
package com.belrorix.adkit.config

enum class TweakBooleanData { TRUE, FALSE }

data class DismissDelayTweakData(val delaySeconds: Long = 0)

data class AdKitTweakData(
    val publisherSlotId: String?,
    val adsDisabled: TweakBooleanData?,
    val age: Int,
    val endCardEnabled: TweakBooleanData?,
    val dismissDelayTweakData: DismissDelayTweakData?
)
