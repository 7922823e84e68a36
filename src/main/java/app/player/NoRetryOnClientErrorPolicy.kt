/*
 * Changes the retry delay of Media3's default load error policy for HTTP response errors only.
 */
package app.player

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Retry policy that prevents retrying on 4xx client errors (except 408 and 429).
 */
@OptIn(UnstableApi::class)
class NoRetryOnClientErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val exception = loadErrorInfo.exception
        if (exception is HttpDataSource.InvalidResponseCodeException) {
            val code = exception.responseCode
            // Returning C.TIME_UNSET means the load is not retried, so the error is reported at
            // once. Example: a 404 stops here, while 408, 429, 503 and non-HTTP errors get the
            // default delay.
            if (code in 400..499 && code != 408 && code != 429) {
                return C.TIME_UNSET
            }
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }
}
