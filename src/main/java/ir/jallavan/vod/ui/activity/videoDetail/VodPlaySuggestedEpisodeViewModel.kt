/*
 * Sets up a paged request for the episodes suggested to play for one series. The request runs in
 * the ViewModel's scope and uses the VOD general error handler. A nested factory builds the
 * ViewModel with the repository from VodAppModule and the given series id.
 */
package ir.jallavan.vod.ui.activity.videoDetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ir.jallavan.common.utils.repositoryBuilder.PagingRepositoryBuilder
import ir.jallavan.vod.di.VodAppModule
import ir.jallavan.vod.domain.model.output.GetPlaySuggestedEpisodeOutput
import ir.jallavan.vod.domain.repository.VodRepository

class VodPlaySuggestedEpisodeViewModel constructor(
    private val repository: VodRepository,
    private val seriesId: String?
) : ViewModel() {

    val playSuggestedEpisodeUseCase = PagingRepositoryBuilder<GetPlaySuggestedEpisodeOutput>(
        scope = viewModelScope,
        errorHandler = VodAppModule.provideVodGeneralErrorHandler(),
        isSeparatedRequest = true,
        null,
        apiFunction = { _, _ ->
            repository.getPlaySuggestedEpisode(seriesId!!)
        }
    )


    class VodPlaySuggestedEpisodeViewModelFactory(private val seriesId: String?) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return VodPlaySuggestedEpisodeViewModel(
                repository = VodAppModule.repository,
                seriesId
            ) as T
        }
    }
}
