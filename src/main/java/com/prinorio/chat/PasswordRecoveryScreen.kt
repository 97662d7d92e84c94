/*
 * Compose screen for password recovery with two modes chosen by linkEntry: requesting a reset
 * email for the hoisted email address, and pasting a received reset link together with a new
 * password. The caller supplies the network calls as suspend lambdas (onRequest, onReset), which
 * run in the composition's coroutine scope while busy disables every input and navigation action.
 * A 30-second resend cooldown is stored as an absolute SystemClock.elapsedRealtime deadline in
 * saved state, and a LaunchedEffect turns it into the whole seconds shown on the send button.
 * Validation results and request errors share the single message field, and any edit clears it.
 */
package com.prinorio.chat

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller owns the email value and only changes it through onEmail. After a successful reset,
 * onResetComplete receives the email carried by the parsed link, not the typed address.
 */
@Composable
fun PasswordRecoveryScreen(
    config: PublicConfig?,
    email: String,
    onEmail: (String) -> Unit,
    onRequest: suspend (String) -> Unit,
    onReset: suspend (PasswordResetLink, String) -> Unit,
    onBack: () -> Unit,
    onResetComplete: (String) -> Unit,
) {
    var linkEntry by rememberSaveable { mutableStateOf(false) }
    var mailRequested by rememberSaveable { mutableStateOf(false) }
    // Absolute deadline on the elapsedRealtime clock, or 0 when there is no cooldown. Because that
    // clock does not jump when the wall clock is changed, the remaining time stays correct after
    // the saved state is restored.
    var cooldownUntil by rememberSaveable { mutableLongStateOf(0L) }
    // Written only by the LaunchedEffect below. It is not saved, because the effect recomputes it
    // from cooldownUntil as soon as the screen re-enters composition.
    var cooldownSeconds by remember { mutableIntStateOf(0) }
    // The link and both passwords use plain remember, so unlike the saveable flags above they come
    // back empty after the activity is recreated.
    var resetLink by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val enabled = config.passwordRecoveryEnabled()
    // Sending mail also needs a loaded config without captcha, while the link path needs only
    // enabled. So with captcha on, a link obtained on the site can still be used here. The null
    // check smart-casts config so captcha can be read directly.
    val passwordResetEnabled = enabled && config != null && !config.captcha
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    fun hideKeyboard() {
        focusManager.clearFocus()
        keyboard?.hide()
    }
    // Does nothing while a request runs. Since BackHandler routes system back here, back presses
    // during a request are consumed and ignored.
    fun close() {
        if (!busy) {
            hideKeyboard()
            onBack()
        }
    }
    // Returns to the email step and discards the typed link and passwords.
    fun showRecoveryRequest() {
        if (!busy) {
            hideKeyboard()
            message = null
            resetLink = ""
            newPassword = ""
            confirmPassword = ""
            linkEntry = false
        }
    }
    // Switches to link entry without sending mail. mailRequested keeps its value, so the hint
    // shown there depends on whether a request succeeded for the current address.
    fun showResetEntry() {
        if (!busy) {
            hideKeyboard()
            message = null
            linkEntry = true
        }
    }
    fun sendRecoveryMail() {
        // Repeats the button's enabled checks because the keyboard Done action calls this function
        // directly, whatever the button state. The deadline is compared with the clock, not with
        // cooldownSeconds.
        if (busy || !passwordResetEnabled || cooldownUntil > SystemClock.elapsedRealtime()) {
            return
        }
        val normalizedEmail = email.trim()
        // An address that fails isAccountEmail after trimming only sets the error message. No
        // request is made and no cooldown starts.
        if (!normalizedEmail.isAccountEmail()) {
            message = "请输入有效邮箱地址"
            return
        }
        hideKeyboard()
        message = null
        busy = true
        // The cooldown starts when the request is sent, not when it succeeds. For example, a
        // request sent at 100000 ms blocks resending until 130000 ms, and the button first reads
        // 30 seconds. Changing this value restarts the LaunchedEffect keyed on it.
        cooldownUntil = SystemClock.elapsedRealtime() + ResetEmailCooldownMs
        scope.launch {
            try {
                onRequest(normalizedEmail)
                mailRequested = true
                linkEntry = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only a 429 ApiFailure or a socket timeout keeps the cooldown: the server is
                // limiting requests, or a timeout leaves open whether the mail went out. Any other
                // failure clears the deadline so the user can retry at once.
                val isThrottled = error is ApiFailure && error.status == 429
                if (!isThrottled && error !is SocketTimeoutException) {
                    cooldownUntil = 0L
                }
                message = when {
                    isThrottled -> "发送过于频繁，请稍后重试"
                    error is SocketTimeoutException -> "请求超时，请先检查邮箱，再尝试重新发送"
                    else -> "重置邮件请求失败，请检查网络后重试"
                }
            } finally {
                busy = false
            }
        }
    }
    // The Done key on the confirmation field also calls this, hence its own busy and enabled
    // check. It does not require passwordResetEnabled, so captcha does not block it.
    fun submitReset() {
        if (busy || !enabled) return
        val link = PasswordResetLink.parse(resetLink)
        // Checks run in order and only the first failure is shown: an unparsable link, then
        // resetPasswordValidation's message for the new password, then a mismatch. For example, a
        // valid link, an accepted password and a differing confirmation yield the mismatch text.
        val validation = when {
            link == null -> "请粘贴流桥站点邮件中的完整重置链接"
            else -> resetPasswordValidation(newPassword)
                ?: "两次输入的密码不一致".takeIf { newPassword != confirmPassword }
        }
        // link != null is repeated so the compiler smart-casts link for onReset and link.email.
        if (link != null && validation == null) {
            hideKeyboard()
            message = null
            busy = true
            scope.launch {
                try {
                    onReset(link, newPassword)
                    resetLink = ""
                    newPassword = ""
                    confirmPassword = ""
                    onResetComplete(link.email)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Statuses 400 and 410 both mean an invalid or expired link. A timeout
                    // suggests trying the new password at login, because the reset may already
                    // have been applied.
                    message = when {
                        error is ApiFailure && (error.status == 400 || error.status == 410) -> {
                            "重置链接无效或已过期，请重新获取"
                        }
                        error is ApiFailure && error.status == 429 -> "尝试过于频繁，请稍后重试"
                        error is SocketTimeoutException -> "请求超时。你可以先尝试用新密码登录"
                        else -> "暂时无法重置密码，请稍后重试"
                    }
                } finally {
                    busy = false
                }
            }
        } else {
            message = validation
        }
    }
    // Updates the resend countdown until the cooldown has run out.
    LaunchedEffect(cooldownUntil) {
        while (true) {
            // Clamped to between 0 and the cooldown length, so a passed deadline gives 0 and the
            // shown wait never exceeds 30 seconds.
            val remaining = (cooldownUntil - SystemClock.elapsedRealtime())
                .coerceIn(0L, ResetEmailCooldownMs)
            // Rounds up to whole seconds: 29001 ms shows 30 and 1 ms shows 1, so the text never
            // reads 0 while sending is still blocked.
            cooldownSeconds = ((remaining + 999L) / 1000L).toInt()
            if (remaining == 0L) break
            // Sleeps one second or just the remainder, so the last pass wakes exactly at the
            // deadline and writes 0. For example, 2500 ms left sleeps 1000, then 1000, then 500.
            delay(minOf(remaining, 1_000L))
        }
    }
    // The handler is always enabled, so system back never leaves the screen directly. It goes
    // through close.
    BackHandler { close() }
    PageColumn(if (linkEntry) "重置密码" else "找回密码") {
        if (linkEntry) {
            Text(
                text = if (mailRequested) {
                    "如果该邮箱关联流桥账号，你会收到重置邮件。请复制邮件里的重置链接。"
                } else {
                    "粘贴流桥站点发来的重置链接，然后设置新密码。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Link and password fields depend on enabled only, not on captcha. Each edit clears
            // message so a stale error disappears as the user types.
            OutlinedTextField(
                value = resetLink,
                onValueChange = {
                    resetLink = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("重置链接") },
                enabled = enabled && !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) },
                ),
                singleLine = true,
            )
            OutlinedTextField(
                value = newPassword,
                onValueChange = {
                    newPassword = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密码") },
                enabled = enabled && !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) },
                ),
                singleLine = true,
            )
            // Done here submits through submitReset, bypassing the button's enabled state.
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = {
                    confirmPassword = it
                    message = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("确认新密码") },
                enabled = enabled && !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submitReset() }),
                singleLine = true,
            )
            message?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
            Button(
                onClick = ::submitReset,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = enabled && !busy,
            ) {
                Text(if (busy) "正在重置…" else "重置密码")
            }
            TextButton(
                onClick = ::showRecoveryRequest,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !busy,
            ) {
                Text("返回")
            }
        } else {
            Text(
                text = "请输入你在流桥站点使用的邮箱。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // mailRequested is reset because the earlier sent-mail hint no longer applies to a
            // changed address.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    onEmail(it)
                    message = null
                    mailRequested = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱") },
                enabled = passwordResetEnabled && !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { sendRecoveryMail() }),
                singleLine = true,
            )
            // Shown only when a loaded config has captcha on. With a null config nothing appears
            // here, although sending stays disabled.
            if (config?.captcha == true) {
                Text(
                    text = "站点已启用人机验证，请在站点请求重置邮件。",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                )
            }
            message?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
            // Derived from cooldownSeconds, so the button re-enables when the countdown effect
            // writes 0.
            val emailCooling = cooldownSeconds > 0
            Button(
                onClick = ::sendRecoveryMail,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = passwordResetEnabled && !busy && !emailCooling,
            ) {
                Text(
                    when {
                        busy -> "正在发送…"
                        emailCooling -> "$cooldownSeconds 秒后可重发"
                        else -> "发送重置邮件"
                    },
                )
            }
            // Available without a sent mail, so a link requested earlier or on the site can be
            // used.
            TextButton(
                onClick = ::showResetEntry,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = enabled && !busy,
            ) {
                Text("已有重置链接")
            }
        }
        // Shown beneath either mode when recovery is disabled. In that case every field and action
        // button except the two back buttons is disabled.
        if (!enabled) {
            Text(
                text = "站点暂未开放密码找回。",
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
            )
        }
        TextButton(
            onClick = ::close,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !busy,
        ) { Text("返回登录") }
    }
}

/**
 * Cooldown length in milliseconds. It is also the upper clamp for the displayed countdown.
 */
private const val ResetEmailCooldownMs = 30_000L
