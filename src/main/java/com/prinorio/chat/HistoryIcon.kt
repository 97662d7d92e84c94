/*
 * Lists the four actions that a history menu reports through the onAction callback of
 * HistoryMenuTarget.
 */
package com.prinorio.chat

enum class HistoryIcon { Rename, Pin, List, Delete }
