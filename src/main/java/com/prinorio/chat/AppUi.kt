/*
 * Holds the whole chat screen state as one immutable value, so every change is a copy with some
 * fields replaced. The getters at the end derive the active conversation, whether it is
 * generating, and which attachment list the composer shows from the stored ids and lists.
 */
package com.prinorio.chat

internal data class AppUi(
    val user: User? = null,
    val tokens: Tokens? = null,
    val config: PublicConfig? = null,
    val restoring: Boolean = true,
    val authenticating: Boolean = false,
    val authError: String? = null,
    val termsAccepted: Boolean = false,
    val twoFactorToken: String? = null,
    val conversations: List<Conversation> = emptyList(),
    val activeId: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val editingId: String? = null,
    val editAttachments: List<Attachment> = emptyList(),
    val generatingIds: Set<String> = emptySet(),
    val importingAttachments: Boolean = false,
    val deep: Boolean = false,
    val search: Boolean = false,
    val muted: Boolean = true,
    val fontSize: Int = DefaultFontSize,
    val voiceId: String? = null,
    val choice: Choice? = null,
    val groups: List<Group> = emptyList(),
    val currentGroup: Group? = null,
    val models: List<RelayModel> = emptyList(),
    val loadingModels: Boolean = false,
    val modelError: String? = null
) {
    /**
     * Null when activeId is null or no conversation carries that id.
     */
    val activeConversation: Conversation? get() = conversations.firstOrNull { it.id == activeId }
    /**
     * generatingIds can cover several conversations, and only the active one's membership counts
     * here.
     */
    val generating: Boolean get() = activeId != null && activeId in generatingIds
    /**
     * While a message is being edited (editingId set), the composer shows the edit's attachments
     * instead of the new-message ones.
     */
    val composerAttachments: List<Attachment> get() = if (editingId == null) attachments else editAttachments
}
