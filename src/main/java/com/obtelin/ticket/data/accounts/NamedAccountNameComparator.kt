package com.obtelin.ticket.data.accounts

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Tri des comptes par nom, sans tenir compte de la casse. */
class NamedAccountNameComparator : Comparator<NamedAccount> {
    override fun compare(a: NamedAccount, b: NamedAccount) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
