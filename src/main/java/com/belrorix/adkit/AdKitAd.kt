/*
 * One fetched ad: its requested slot id and raw media bytes.
 */
package com.belrorix.adkit

class AdKitAd(val slotId: String, val media: ByteArray)
