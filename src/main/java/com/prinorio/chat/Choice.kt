/*
 * Holds a group, a model name and an optional context window.
 */
package com.prinorio.chat

data class Choice(
    val group: Group,
    val model: String,
    val contextWindow: Int? = null
)
