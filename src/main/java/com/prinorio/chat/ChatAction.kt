/*
 * Defines the closed set of user actions for a chat screen: data objects mark actions with no
 * payload, and data classes carry the ids, text, paths or urls they need. Because the interface is
 * sealed, a when over ChatAction can be exhaustive without an else.
 */
package com.prinorio.chat

sealed interface ChatAction {
    data class Send(val text: String) : ChatAction
    data object Stop : ChatAction
    data object New : ChatAction
    data class Select(val id: String) : ChatAction
    data class Delete(val id: String) : ChatAction
    /**
     * Ids come as a Set, so a repeated id is held once.
     */
    data class DeleteMany(val ids: Set<String>) : ChatAction
    data class Rename(val id: String, val title: String) : ChatAction
    data class Pin(val id: String) : ChatAction
    /**
     * One pinned flag applies to every id in the set.
     */
    data class PinMany(val ids: Set<String>, val pinned: Boolean) : ChatAction
    data class Regenerate(val id: String) : ChatAction
    data class Edit(val id: String, val text: String) : ChatAction
    /**
     * Offset is a plain Int, and nothing here limits its sign or size.
     */
    data class MoveVersion(val id: String, val offset: Int) : ChatAction
    data object ToggleReasoning : ChatAction
    data object ToggleSearch : ChatAction
    data class OpenSource(val url: String) : ChatAction
    data class BeginEdit(val id: String) : ChatAction
    data object CancelEdit : ChatAction
    data class Read(val text: String) : ChatAction
    data object ToggleMute : ChatAction
    data class RemoveAttachment(val path: String) : ChatAction
    data object AddAttachment : ChatAction
    data object TakePhoto : ChatAction
    data object PickImage : ChatAction
    data object PickFile : ChatAction
    /**
     * Press, cancel and release of the talk gesture are three separate cases.
     */
    data object HoldToTalk : ChatAction
    data object HoldToTalkCancelled : ChatAction
    data object HoldToTalkReleased : ChatAction
    data object Settings : ChatAction
}
