/*
 * Runs the login screen of MainActivity against the relay stub as a new user would. It covers a
 * wrong password, a plain sign-in, two-factor sign-in, registration with a mailed code, a password
 * reset through a mailed link, and an invalid email. Codes and links come from the stub's log.
 * Each test notes the log size as a mark before the request, and logged waits for the first later
 * line with a given prefix, then takes its last word.
 */
package com.prinorio.chat

import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2-5 as a new user runs them: the login screen of MainActivity against the relay stub. */
class LoginTest : AppTest() {
    /**
     * Read from the application's chat state; null until someone is signed in.
     */
    private val user get() = (compose.activity.application as ChatApplication).chat.ui.user

    /** The last word of the first line the stub printed after [mark] that starts with [prefix]. */
    private fun logged(prefix: String, mark: Int): String {
        compose.waitUntil(10_000) { relayLog().drop(mark).any { it.startsWith(prefix) } }
        // Only the text after the last space is kept, so a code or link must not contain spaces.
        return relayLog().drop(mark).first { it.startsWith(prefix) }.substringAfterLast(' ')
    }

    private fun awaitUser(email: String) = compose.waitUntil(10_000) { user?.email == email }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        submitLogin(SEED_EMAIL, "wrong-password")
        waitForText("邮箱或密码错误")
        // A failed login leaves no user set.
        assertEquals(null, user)
    }

    @Test
    fun acceptingTheAgreementAndSigningInShowsTheChat() {
        signIn()
        assertEquals(SEED_EMAIL, user?.email)
    }

    @Test
    fun twoFactorUserSignsInWithTheLoggedCode() {
        val mark = relayLog().size
        // For this account signIn returns at the two-factor step, since the login form is gone by
        // then.
        signIn("2fa@example.com")
        fill("验证码" to logged("2fa code for 2fa@example.com:", mark))
        click("验证")
        awaitUser("2fa@example.com")
    }

    @Test
    fun registeringWithTheMailedCodeSignsIn() {
        waitForText("没有账号，去注册")
        click("没有账号，去注册")
        fill("邮箱" to "new@example.org", "密码" to "secret1")
        acceptAgreement()
        val mark = relayLog().size
        click("发送验证码")
        // The resend countdown shows that the code request went out before the code is read from
        // the log.
        waitForText("秒后重发")
        fill("邮箱验证码" to logged("mail to new@example.org:", mark))
        click("注册")
        awaitUser("new@example.org")
    }

    @Test
    fun resetWithTheMailedLinkLetsTheNewPasswordSignIn() {
        // An account of its own, so that the seed users keep their passwords for the other tests.
        val email = "reset@example.org"
        // The account is made through RelayApi directly, so only the reset itself goes through the
        // screens.
        val api = RelayApi(origin)
        runBlocking {
            val mark = relayLog().size
            api.sendCode(email)
            api.register(RegistrationForm(email, SEED_PASSWORD, logged("mail to $email:", mark), "", ""), "2026-01-01")
        }
        waitForText("忘记密码")
        click("忘记密码")
        fill("邮箱" to email)
        val mark = relayLog().size
        click("发送重置邮件")
        val link = logged("mail to $email:", mark)
        waitForText("重置链接")
        fill("重置链接" to link, "新密码" to "newpass1", "确认新密码" to "newpass1")
        click("重置密码")
        waitForText("登录", substring = false)
        // After the reset the login screen comes back with the email already filled in.
        compose.onNodeWithText(email).assertExists()
        signIn(email, "newpass1")
        awaitUser(email)
    }

    @Test
    fun invalidEmailIsRefusedBeforeAnyRequest() {
        waitForText("登录", substring = false)
        val mark = relayLog().size
        submitLogin("not-an-email", SEED_PASSWORD)
        waitForText("请输入有效邮箱地址")
        // The email was refused before any auth request was logged after the mark.
        assertTrue(relayLog().drop(mark).none { "/auth/" in it })
    }
}
