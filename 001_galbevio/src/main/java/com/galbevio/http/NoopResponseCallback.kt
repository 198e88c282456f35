package com.galbevio.http

import org.apache.hc.core5.concurrent.FutureCallback

/**
 * No-op implementation of [FutureCallback], which can be used when the caller does not care about responses.
 *
 * @param T the type of the result.
 */
class NoopResponseCallback<T> : FutureCallback<T> {
    override fun completed(result: T) {}
    /**
     * Failures are dropped silently; the exception is neither logged nor rethrown, so callers see
     * nothing.
     */
    override fun failed(ex: Exception) {}
    override fun cancelled() {}

    companion object {
        /**
         * Create a [NoopResponseCallback]
         *
         * @param T the type of the result.
         * @return a callback that does nothing.
         */
        fun <T> create() = NoopResponseCallback<T>()
    }
}
