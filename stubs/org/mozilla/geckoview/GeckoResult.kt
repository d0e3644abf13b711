// Stand-in for GeckoView's GeckoResult, which no registry here serves: one value, completed once.
package org.mozilla.geckoview

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class GeckoResult<T> {
    private val future = CompletableFuture<T>()

    fun complete(value: T) {
        future.complete(value)
    }

    fun poll(timeoutMillis: Long): T = future.get(timeoutMillis, TimeUnit.MILLISECONDS)
}
