/*
 * Pairs an index with a total as a plain immutable value.
 */
package com.prinorio.chat

data class MessageVersion(val index: Int, val total: Int)
