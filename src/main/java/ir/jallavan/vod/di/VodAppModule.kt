package ir.jallavan.vod.di

import ir.jallavan.vod.domain.repository.VodRepository
import ir.velsavan.iptv.helper.ToastiLikeSnack
import ir.velsavan.iptv.logger.MyLog
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.UserConfig

/**
 * Hands the video part's view models what they need.
 */
object VodAppModule {

    /** The repository of the account in use. */
    @JvmStatic
    val repository: VodRepository
        get() = VodRepository(UserConfig.selectedAccount)

    /** Logs a failed request and tells the user with a short toast. */
    @JvmStatic
    fun provideVodGeneralErrorHandler(): (Throwable) -> Unit = { error ->
        MyLog.e("VodAppModule", "request failed: $error")
        val context = ApplicationLoader.applicationContext
        if (context != null) {
            ToastiLikeSnack.showS(context, context.getString(app.rbmain.a.R.string.vod_request_failed))
        }
    }
}
