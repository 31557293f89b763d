package ir.jallavan.common.utils.repositoryBuilder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads a paged list in scope, page by page. apiFunction makes the request of one page: it gets
 * the cursor (null for the first page) and the page's number (0 for the first). nextStartIdOf
 * reads the next page's cursor from a reply; without it the list has one page only. Each reply
 * is posted to [page]. A failure goes to errorHandler and to [error].
 *
 * With isSeparatedRequest, [loadFirstPage] always makes a new request; otherwise a first page
 * already received is posted again without asking the server.
 */
class PagingRepositoryBuilder<T>(
    private val scope: CoroutineScope,
    private val errorHandler: ((Throwable) -> Unit)?,
    private val isSeparatedRequest: Boolean,
    private val nextStartIdOf: ((T) -> String?)?,
    private val apiFunction: suspend (startId: String?, pageIndex: Int) -> T,
) {
    private val pageData = MutableLiveData<T>()
    private val loadingData = MutableLiveData(false)
    private val errorData = MutableLiveData<Throwable?>()

    /** The last page received. */
    val page: LiveData<T> get() = pageData
    val loading: LiveData<Boolean> get() = loadingData
    val error: LiveData<Throwable?> get() = errorData

    private var job: Job? = null
    private var firstPage: T? = null
    private var nextStartId: String? = null
    private var nextPageIndex = 0

    /** Whether another page is left to load. */
    var hasMore = true
        private set

    fun loadFirstPage() {
        val cached = firstPage
        if (!isSeparatedRequest && cached != null) {
            pageData.value = cached
            return
        }
        job?.cancel()
        job = null
        nextStartId = null
        nextPageIndex = 0
        hasMore = true
        load()
    }

    /** Asks for the next page, unless one is loading or none is left. */
    fun loadNextPage() {
        if (job?.isActive == true || !hasMore) {
            return
        }
        load()
    }

    private fun load() {
        val startId = nextStartId
        val pageIndex = nextPageIndex
        loadingData.value = true
        job = scope.launch {
            try {
                val result = apiFunction(startId, pageIndex)
                if (pageIndex == 0) {
                    firstPage = result
                }
                nextStartId = nextStartIdOf?.invoke(result)
                nextPageIndex = pageIndex + 1
                hasMore = nextStartId != null
                errorData.value = null
                pageData.value = result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                errorData.value = e
                errorHandler?.invoke(e)
            } finally {
                loadingData.value = false
            }
        }
    }
}
