/*
 * Asks for a trade's status through the verifyOrder function held in the state when called.
 */
package com.prinorio.chat

import androidx.compose.runtime.State

internal suspend fun fetchCheckoutStatus(trade: String, verifyOrder: State<suspend (String) -> String>): String = verifyOrder.value(trade)
