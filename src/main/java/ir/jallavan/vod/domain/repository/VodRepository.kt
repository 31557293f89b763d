package ir.jallavan.vod.domain.repository

import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver
import ir.jallavan.vod.domain.model.input.GetPlaySuggestedEpisodeInput
import ir.jallavan.vod.domain.model.output.GetPlaySuggestedEpisodeOutput
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx
import ir.velsavan.iptv.model.MessangerOutput
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The video part's server calls for coroutine code, made through the account's
 * ApiRequestMessangerRx. A reply with a status other than OK, or without data, is thrown as an
 * exception carrying the status.
 */
class VodRepository(private val currentAccount: Int) {

    suspend fun getPlaySuggestedEpisode(seriesId: String): GetPlaySuggestedEpisodeOutput {
        return await(ApiRequestMessangerRx.getInstance(currentAccount)
            .getPlaySuggestedEpisode(GetPlaySuggestedEpisodeInput(seriesId)))
    }

    /** Waits for the first reply; cancelling the coroutine disposes the request. */
    private suspend fun <T> await(observable: Observable<MessangerOutput<T>>): T =
        suspendCancellableCoroutine { continuation ->
            val observer = object : DisposableObserver<MessangerOutput<T>>() {
                override fun onNext(output: MessangerOutput<T>) {
                    dispose()
                    val data = output.data
                    if (output.status == MessangerOutput.EnumStatus.OK && data != null) {
                        continuation.resume(data)
                    } else {
                        continuation.resumeWithException(Exception((output.status_det ?: output.status)?.name ?: "NoData"))
                    }
                }

                override fun onError(e: Throwable) {
                    continuation.resumeWithException(e)
                }

                override fun onComplete() {
                    if (continuation.isActive) {
                        continuation.resumeWithException(NoSuchElementException("No reply"))
                    }
                }
            }
            continuation.invokeOnCancellation { observer.dispose() }
            observable.subscribe(observer)
        }
}
