/*
 * Collects routes, each a method, path pattern and handler, and turns them into one RouteHandler
 * apiece for a channel pipeline. Handlers come out longest path first, so a more specific pattern
 * sees a request before a shorter one that would also match it.
 */
package com.galbevio.http

import io.netty.channel.ChannelHandler
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpMethod.DELETE
import io.netty.handler.codec.http.HttpMethod.GET
import io.netty.handler.codec.http.HttpMethod.PATCH
import io.netty.handler.codec.http.HttpMethod.POST
import io.netty.handler.codec.http.HttpMethod.PUT

class Router {

    private var routes = mutableSetOf<Route>()


    /**
     * Sorting uses each path's length before any slash is added, so "/users/me" (9) comes before
     * "/users" (6).
     */
    fun handlers(): List<ChannelHandler> = routes.sortedByDescending { it.path.length }
        .map { route ->
            if (route.path.first() != '/') {
                // This rewrites the stored Route itself, so the slash remains for later calls to
                // handlers().
                route.path = "/${route.path}"
            }
            route
        }.map { route ->
            RouteHandler(route)
        }

    /**
     * Registers a [GET] route
     */
    fun get(path: String, handler: (requestContext: HttpRequestContext) -> Unit) {
        request(GET, path, handler)
    }

    /**
     * Registers a [POST] route
     */
    fun post(path: String, handler: (requestContext: HttpRequestContext) -> Unit) {
        request(POST, path, handler)
    }

    /**
     * Registers a [PUT] route
     */
    fun put(path: String, handler: (requestContext: HttpRequestContext) -> Unit) {
        request(PUT, path, handler)
    }

    /**
     * Registers a [PATCH] route
     */
    fun patch(path: String, handler: (requestContext: HttpRequestContext) -> Unit) {
        request(PATCH, path, handler)
    }

    /**
     * Registers a [DELETE] route
     */
    fun delete(path: String, handler: (requestContext: HttpRequestContext) -> Unit) {
        request(DELETE, path, handler)
    }


    /**
     * Any HttpMethod can be registered here; the verb helpers above only fix which one.
     */
    fun request(method: HttpMethod, path: String, handler: (requestContext: HttpRequestContext) -> Unit) {
        Route().also {
            it.path = path
            it.method = method
            it.handler = handler
        }.run {
            routes.add(this)
        }
    }

}
