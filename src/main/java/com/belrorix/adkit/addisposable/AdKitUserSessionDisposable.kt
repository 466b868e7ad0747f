/*
 * Aliases RxJava's CompositeDisposable, so both names denote one class.
 */
package com.belrorix.adkit.addisposable

typealias AdKitUserSessionDisposable = io.reactivex.disposables.CompositeDisposable
