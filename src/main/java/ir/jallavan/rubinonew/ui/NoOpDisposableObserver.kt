/*
 * Observer for a Long stream that ignores every item, completion and error; it exists only to be
 * disposed.
 */
package ir.jallavan.rubinonew.ui

import io.reactivex.observers.DisposableObserver

internal class NoOpDisposableObserver : DisposableObserver<Long>() {
    override fun onNext(item: Long) {}
    override fun onComplete() {}
    override fun onError(throwable: Throwable) {}
}
