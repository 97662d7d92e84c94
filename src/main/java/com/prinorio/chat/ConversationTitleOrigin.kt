package com.prinorio.chat

/** How a conversation's current display title was produced. */
enum class ConversationTitleOrigin(val storedValue: String) {
    /**
     * storedValue is separate from the constant name, so renaming a constant leaves it unchanged.
     */
    FirstMessage("first_message"),
    Manual("manual");
}
