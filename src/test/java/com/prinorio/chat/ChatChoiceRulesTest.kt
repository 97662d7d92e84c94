package com.prinorio.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which model a user gets: the saved one while its group is listed, else the site's DeepSeek default. */
class ChatChoiceRulesTest {
    @Test
    fun aChoiceIsKeptWhileItsGroupIsListedElseTheDefaultIsPicked() {
        val openai = Group(2, "OpenAI 新线路", "", "openai")
        // Spaces, a zero-width format character and width are ignored when the default is looked up.
        val deepSeek = Group(1, "Deep\u200BSeek 官方", "", "deepseek")
        val saved = Choice(Group(2, "OpenAI", "", "openai"), "gpt-4.1", 1047576)
        assertEquals(saved.copy(group = openai), listOf(deepSeek, openai).permittedChatChoice(saved))
        assertEquals(Choice(deepSeek, "deepseek-flash"), listOf(deepSeek).permittedChatChoice(saved))
        val wide = Group(3, "ＤＥＥＰＳＥＥＫ", "", "deepseek")
        assertEquals(Choice(wide, "deepseek-flash"), listOf(openai, wide).permittedChatChoice(null))
        assertNull(listOf(openai, Group(4, "DeepSeek 备用", "", "deepseek")).permittedChatChoice(null))
    }
}
