/*
 * Key function that returns null for every item it is given.
 */
package com.obtelin.ticket.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object DefaultItemKey : Lambda(1), Function1<Any?, Void?> {

    override fun invoke(item: Any?): Void? {
        return null
    }
}
