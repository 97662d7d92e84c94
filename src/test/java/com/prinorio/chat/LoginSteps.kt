package com.prinorio.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

const val SEED_EMAIL = "user@example.com"
const val SEED_PASSWORD = "password123"

/** Signs in and chooses [model] (an OpenAI one when it starts with gpt, else DeepSeek's) with [window]. */
fun AppTest.ready(model: String = "deepseek-flash", window: Int? = 1_048_576) {
    signIn()
    compose.waitUntil(10_000) { chat.ui.groups.isNotEmpty() }
    val group = chat.ui.groups.first { it.platform == if (model.startsWith("gpt")) "openai" else "deepseek" }
    compose.runOnUiThread { chat.selectModel(Choice(group, model, window)) }
}

/** Signs in through the login screen and waits until it is gone (the chat, or the 2FA step). */
fun AppTest.signIn(email: String = SEED_EMAIL, password: String = SEED_PASSWORD) {
    submitLogin(email, password)
    compose.waitUntil(10_000) { compose.onAllNodesWithText("登录流桥").fetchSemanticsNodes().isEmpty() }
}

/** Fills the form, accepts the site agreement when it is offered and not yet accepted, presses 登录. */
fun AppTest.submitLogin(email: String, password: String) {
    waitForText("登录", substring = false)
    fill("邮箱" to email, "密码" to password)
    acceptAgreement()
    click("登录")
}

fun AppTest.acceptAgreement() {
    if (compose.onAllNodes(hasText("我已阅读并同意站点协议") and isOff()).fetchSemanticsNodes().isNotEmpty()) {
        click("我已阅读并同意站点协议")
    }
}

/** Scrolls the clickable node with exactly this text into the small Robolectric screen and clicks it. */
fun AppTest.click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

fun AppTest.fill(vararg fields: Pair<String, String>) = fields.forEach { (label, text) ->
    compose.onNodeWithText(label).performTextReplacement(text)
}
