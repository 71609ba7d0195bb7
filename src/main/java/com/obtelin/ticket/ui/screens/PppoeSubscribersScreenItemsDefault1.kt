/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.obtelin.ticket.ui.screens

import kotlin.jvm.internal.Lambda

object PppoeSubscribersScreenItemsDefault1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(obj: Any?): Nothing? = null
}
