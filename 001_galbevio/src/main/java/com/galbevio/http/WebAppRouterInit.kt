package com.galbevio.http

/**
 * Calling it has no effect on the router; holds no state.
 */
internal object WebAppRouterInit : (Router) -> Unit {
    override fun invoke(router: Router) {
        /* NOOP callback, leaves the router unchanged */
    }
}
