/*
 * Declares a top-level constant that holds the learn-more page address.
 */
package com.belrorix.adkit.ui

const val LEARN_MORE_URL = "https://support.snapchat.com/a/advertising-preferences"
