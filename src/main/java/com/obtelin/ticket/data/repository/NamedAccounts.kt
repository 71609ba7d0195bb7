/*
 * Named accounts on the active router, for the named-accounts form: creating and updating go
 * through AccountService.save, which writes the account, its own profile and its schedulers.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.NamedAccount
import com.obtelin.ticket.data.security.routerOps

suspend fun RouterRepository.createNamedAccount(spec: AccountSpec): String = AccountService(routerOps()).save(spec)

suspend fun RouterRepository.updateNamedAccount(account: NamedAccount, spec: AccountSpec): String =
    AccountService(routerOps()).save(spec, account)
