/*
 * Plain data holder for a group's id, name, description and optional platform.
 */
package com.prinorio.chat

data class Group(
    val id: Long,
    val name: String,
    val description: String,
    val platform: String = "",
)
