/*
 * Suspends the caller until the shared deferred is completed, then returns its string.
 */
package de.obvevan.driverhud.location

import kotlinx.coroutines.CompletableDeferred

internal class AwaitReply(
    private val deferred: CompletableDeferred<String>,
) {
    suspend operator fun invoke(): String = deferred.await()
}
