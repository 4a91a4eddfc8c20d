/*
 * Suspends until the deferred registration string is ready, rethrowing its failure.
 */
package io.garvotor.player

import kotlinx.coroutines.Deferred

private suspend fun awaitRegistration(reg: Deferred<String>) = reg.await()
