package com.galbevio.http

import org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy
import org.apache.hc.core5.http.HttpResponse
import org.apache.hc.core5.http.protocol.HttpContext
import org.apache.hc.core5.util.TimeValue

/**
 * Extends [DefaultConnectionKeepAliveStrategy] in order to cap the keep-alive duration. It checks the result of the
 * [DefaultConnectionKeepAliveStrategy] as is and, if it is <= 0, it sets the duration to [maxKeepAlive].
 *
 * @param maxKeepAlive how long to keep the connection alive (in milliseconds)
 * @see [DefaultConnectionKeepAliveStrategy]
 */
@Suppress("unused")
class MaxIdleKeepAliveStrategy(private val maxKeepAlive: Long = 60000L) : DefaultConnectionKeepAliveStrategy() {
    override fun getKeepAliveDuration(response: HttpResponse, context: HttpContext): TimeValue {
        val ret = super.getKeepAliveDuration(response, context)
        // A zero or negative result from the default strategy is replaced by maxKeepAlive, e.g.
        // 60000 ms; any positive value is returned unchanged, even if larger.
        return if (ret <= TimeValue.ZERO_MILLISECONDS) {
            TimeValue.ofMilliseconds(maxKeepAlive)
        } else {
            ret
        }
    }
}
