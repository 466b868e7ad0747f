/*
 * Holds small helpers: a debug logger, accessors for RxJava's shared io and computation
 * schedulers, a disposable holder and a throwable formatter.
 */
package unnamed

import android.util.Log
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AdKitLogger {
    fun ads(tag: String, message: String) {
        Log.d(tag, message)
    }
}

object AdKitSchedulers {
    fun background() = Schedulers.io()
}

class Scheduler {
    fun computation(tag: String) = Schedulers.computation()
}

class DisposableManager {
    private val disposables = CompositeDisposable()

    fun addDiposable(disposable: Disposable) = disposables.add(disposable)

    /**
     * clear() disposes every added disposable but leaves the container usable for later adds.
     */
    fun clearDisposedDisposables() = disposables.clear()
}

object ThrowableUtils {
    fun describe(throwable: Throwable) = throwable.toString()
}
