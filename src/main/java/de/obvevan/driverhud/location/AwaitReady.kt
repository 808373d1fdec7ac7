/*
 * Suspends until the ready signal completes, then returns its Boolean value.
 */
package de.obvevan.driverhud.location

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Rethrows the failure if the deferred completes exceptionally or is cancelled.
 */
internal suspend fun CoroutineScope.awaitReady(ready: CompletableDeferred<Boolean>): Boolean =
    ready.await()
