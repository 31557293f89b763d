package ir.jallavan.common.utils.repositoryBuilder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads a paged list in scope. apiFunction makes the request of one page: it gets the cursor and
 * the page's number. The callers only ask for the first page (cursor null, number 0), so
 * nextStartIdOf, which reads the next page's cursor from a reply, is not used here. Each reply is
 * posted to [page]; a failure goes to errorHandler.
 *
 * With isSeparatedRequest, [loadFirstPage] always makes a new request; otherwise a first page
 * already received is posted again without asking the server.
 */
class PagingRepositoryBuilder<T>(
    private val scope: CoroutineScope,
    private val errorHandler: ((Throwable) -> Unit)?,
    private val isSeparatedRequest: Boolean,
    nextStartIdOf: ((T) -> String?)?,
    private val apiFunction: suspend (startId: String?, pageIndex: Int) -> T,
) {
    private val pageData = MutableLiveData<T>()

    /** The last page received. */
    val page: LiveData<T> get() = pageData

    private var job: Job? = null
    private var firstPage: T? = null

    fun loadFirstPage() {
        val cached = firstPage
        if (!isSeparatedRequest && cached != null) {
            pageData.value = cached
            return
        }
        job?.cancel()
        job = scope.launch {
            try {
                val result = apiFunction(null, 0)
                firstPage = result
                pageData.value = result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                errorHandler?.invoke(e)
            }
        }
    }
}
