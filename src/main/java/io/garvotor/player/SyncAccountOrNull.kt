/*
 * Syncs the account, turning any thrown exception into a null result.
 */
package io.garvotor.player

suspend fun syncAccountOrNull(a: HomeActivity): Account.SyncResult? {
    return runCatching { Account.sync(a) }.getOrNull()
}
