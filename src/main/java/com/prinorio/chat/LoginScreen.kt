/*
 * Drives sign-in, registration, the two-step code prompt and the switch to password recovery on
 * one page. Form state stays local; requests go out through callbacks, and the parent reports back
 * through loading, codePending and error. Local checks write message, which is shown ahead of
 * error, and any edit clears both. The e-mail code wait is kept as a saved elapsedRealtime
 * deadline, and an effect turns it into the seconds shown on the send button.
 */
package com.prinorio.chat

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    config: PublicConfig?,
    agreementAccepted: Boolean,
    loading: Boolean,
    restoring: Boolean,
    error: String?,
    codePending: Boolean,
    onAccept: (Boolean) -> Unit,
    onSignIn: (String, String) -> Unit,
    onSendCode: suspend (String) -> Int,
    onRegister: (RegistrationForm) -> Unit,
    onClearAuthError: () -> Unit,
    onRequestPasswordReset: suspend (String) -> Unit,
    onResetPassword: suspend (PasswordResetLink, String) -> Unit,
    onCode: (String) -> Unit,
    onCancelCode: () -> Unit,
    onRetryRestore: () -> Unit,
) {
    var email by rememberSaveable { mutableStateOf("") }
    var registering by rememberSaveable { mutableStateOf(false) }
    var recovering by rememberSaveable { mutableStateOf(false) }
    // The password and the codes use plain remember, so unlike the e-mail and the mode flags they
    // are not saved across recreation.
    var password by remember { mutableStateOf("") }
    var loginCode by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var invitationCode by remember { mutableStateOf("") }
    var promoCode by remember { mutableStateOf("") }
    // The agreement document whose text is open, or -1.
    var openDocument by remember { mutableIntStateOf(-1) }
    // Checks made here, before any request, and the e-mail code's failures; the server's own
    // refusals come in as error.
    var message by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    // As in PasswordRecoveryScreen: an elapsedRealtime deadline, with the seconds derived from it.
    var codeUntil by rememberSaveable { mutableLongStateOf(0L) }
    var codeSeconds by remember { mutableIntStateOf(0) }
    // Busy while the parent is signing in or registering, or while this screen sends an e-mail
    // code.
    val busy = loading || sending
    // Only a site that asks for the agreement, when the box is not ticked, blocks sign-in.
    val agreementNeeded = config?.agreement == true && !agreementAccepted
    // Non-null while registration must stay blocked; its text is shown under the form.
    val accessError = registrationAccessError(config, agreementAccepted)
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Clearing focus and hiding the keyboard happen before each request.
    fun hideKeyboard() {
        focusManager.clearFocus()
        keyboard?.hide()
    }
    // Any edit drops the last complaint, the server's included.
    fun edited() {
        message = null
        // The parent's error is cleared only when there is one, so typing does not call it on
        // every key.
        if (error != null) onClearAuthError()
    }
    fun signIn() {
        // Guards the keyboard's Done action, which is not disabled the way the button is.
        if (busy) return
        val address = email.trim()
        // The first failing check wins. Example: a valid address with an empty password gives the
        // password message, even if the agreement is also unticked.
        message = when {
            !address.isAccountEmail() -> "请输入有效邮箱地址"
            password.isEmpty() -> "请输入密码"
            agreementNeeded -> "请先阅读并同意站点协议"
            else -> null
        }
        if (message == null) {
            hideKeyboard()
            // The address goes out trimmed, the password exactly as typed.
            onSignIn(address, password)
        }
    }
    fun sendCode() {
        // No code is sent during the wait, before the site settings load, or while registration is
        // blocked.
        if (busy || codeSeconds > 0 || config == null || accessError != null) return
        val address = email.trim()
        // Null when the address passes the site's rules; otherwise the send stops with that
        // message.
        message = registrationEmailError(config, address)
        if (message != null) return
        hideKeyboard()
        sending = true
        scope.launch {
            try {
                // onSendCode returns the seconds to wait. Example: 60 sets the deadline 60000ms
                // from now, and 0 sets it to now, so no wait shows.
                codeUntil = SystemClock.elapsedRealtime() + onSendCode(address) * 1000L
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // On failure the deadline is unchanged, so the button is free to try again.
                message = (failure as? ApiFailure)?.message ?: "验证码发送失败，请检查网络后重试"
            } finally {
                // Cleared in finally, so a failed or cancelled send does not leave the form
                // disabled.
                sending = false
            }
        }
    }
    fun register() {
        if (busy || config == null || accessError != null) return
        // The e-mail and the code are trimmed; the password, invitation and promo codes are passed
        // as typed.
        val form = RegistrationForm(email.trim(), password, emailCode.trim(), invitationCode, promoCode)
        // The form's own checks against the site settings run before any request.
        message = form.validationError(config)
        if (message == null) {
            hideKeyboard()
            onRegister(form)
        }
    }
    // Restarts with each new deadline. With the initial 0 it sets codeSeconds to 0 and stops at
    // once.
    LaunchedEffect(codeUntil) {
        while (true) {
            val remaining = (codeUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Rounds up, so 1500ms shows 2 and 1ms still shows 1.
            codeSeconds = ((remaining + 999L) / 1000L).toInt()
            // The loop ends once the deadline passes, leaving codeSeconds at 0.
            if (remaining == 0L) break
            // Sleeps at most a second, and less at the end, so the count reaches zero on time.
            // Example: 1500ms sleeps 1000, then 500.
            delay(minOf(remaining, 1_000L))
        }
    }
    // Recovery replaces the whole page and shares the e-mail field, so an address typed on either
    // screen carries over.
    if (recovering) {
        PasswordRecoveryScreen(
            config = config,
            email = email,
            onEmail = { email = it },
            onRequest = onRequestPasswordReset,
            onReset = onResetPassword,
            onBack = { recovering = false },
            onResetComplete = {
                // Back to sign-in with the link's e-mail, ready for the new password.
                email = it
                password = ""
                registering = false
                recovering = false
            },
        )
        // Nothing of the login page composes while recovery is shown.
        return
    }
    PageColumn(
        when {
            // The two-step prompt takes the title even in registering mode.
            codePending -> "两步验证"
            registering -> "注册流桥账号"
            else -> "登录流桥"
        },
    ) {
        // Checked in order: restoring, then missing settings, then the code prompt, then the form.
        if (restoring) {
            Text("正在恢复登录…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (config == null) {
            // Without the site settings neither the agreement nor registration is known.
            Text(
                text = error ?: "无法加载站点设置，请检查网络后重试",
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
            )
            // Disabled while busy, so a retry cannot start during another request.
            Button(
                onClick = onRetryRestore,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy,
            ) { Text("重试") }
        } else if (codePending) {
            // Only the code, the parent's error and the two buttons show in this step.
            Text("请输入验证器中的 6 位验证码。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = loginCode,
                onValueChange = {
                    loginCode = it
                    edited()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("验证码") },
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (!busy) onCode(loginCode.trim()) }),
                singleLine = true,
            )
            // Only the parent's error shows in this step; local messages are not produced here.
            error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            // Enabled only with a non-blank code, which is sent trimmed.
            Button(
                onClick = {
                    hideKeyboard()
                    onCode(loginCode.trim())
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy && loginCode.isNotBlank(),
            ) { Text(if (busy) "正在验证…" else "验证") }
            // Clears the typed code before returning to the form, so a later prompt starts empty.
            TextButton(
                onClick = {
                    loginCode = ""
                    onCancelCode()
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !busy,
            ) { Text("返回登录") }
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    edited()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱") },
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) },
                ),
                singleLine = true,
            )
            // In registering mode the keyboard offers Next, since more fields follow; otherwise
            // Done signs in.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    edited()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("密码") },
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (registering) ImeAction.Next else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) },
                    onDone = { signIn() },
                ),
                singleLine = true,
            )
            if (registering) {
                // The e-mail code field and its send button appear only when the site asks for a
                // code.
                if (config.emailCode) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedTextField(
                            value = emailCode,
                            onValueChange = {
                                emailCode = it
                                edited()
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("邮箱验证码") },
                            enabled = !busy,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // Disabled during the wait and while registration is blocked, matching the
                        // guards inside sendCode.
                        TextButton(
                            onClick = ::sendCode,
                            enabled = !busy && codeSeconds == 0 && accessError == null,
                        ) {
                            Text(
                                when {
                                    sending -> "正在发送…"
                                    // Shows the rounded-up seconds from the countdown effect.
                                    codeSeconds > 0 -> "$codeSeconds 秒后重发"
                                    else -> "发送验证码"
                                },
                            )
                        }
                    }
                }
                // The invitation field shows only when the site requires one.
                if (config.invitation) {
                    OutlinedTextField(
                        value = invitationCode,
                        onValueChange = {
                            invitationCode = it
                            edited()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("邀请码") },
                        enabled = !busy,
                        singleLine = true,
                    )
                }
                // The promo field shows only when the site offers one, and it may be left empty.
                if (config.registrationPromo) {
                    OutlinedTextField(
                        value = promoCode,
                        onValueChange = {
                            promoCode = it
                            edited()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("优惠码（可选）") },
                        enabled = !busy,
                        singleLine = true,
                    )
                }
            }
            // The box and the documents appear on both the sign-in and the registration form.
            if (config.agreement) {
                // The whole row toggles, so the words are as good a target as the box.
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        value = agreementAccepted,
                        enabled = !busy,
                        role = Role.Checkbox,
                        onValueChange = {
                            edited()
                            onAccept(it)
                        },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null, so the row's toggleable handles the tap.
                    Checkbox(checked = agreementAccepted, onCheckedChange = null, enabled = !busy)
                    Text("我已阅读并同意站点协议", Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onBackground)
                }
                // One document is open at a time; tapping the open title closes it.
                config.documents.forEachIndexed { index, document ->
                    val (title, content) = document
                    TextButton(onClick = { openDocument = if (openDocument == index) -1 else index }) {
                        Text("《$title》")
                    }
                    if (openDocument == index) {
                        Text(content, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    }
                }
            }
            // Registration stays blocked, with its reason shown, while the site or the agreement says so.
            if (registering && accessError != null) {
                // Shown above the local and server messages, and it disables the main button.
                Text(text = accessError, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
            (message ?: error)?.let {
                // A local message hides the parent's error until the next edit clears it.
                Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            }
            // One button either registers or signs in, depending on the mode.
            Button(
                onClick = { if (registering) register() else signIn() },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy && !(registering && accessError != null),
            ) {
                Text(
                    when {
                        // The progress text follows the parent's loading flag, not a local send.
                        loading -> if (registering) "正在注册…" else "正在登录…"
                        registering -> "注册"
                        else -> "登录"
                    },
                )
            }
            // Switching mode clears the errors but keeps everything typed.
            TextButton(
                onClick = {
                    edited()
                    registering = !registering
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = !busy,
            ) { Text(if (registering) "已有账号，去登录" else "没有账号，去注册") }
            // The recovery link shows only in sign-in mode and only when the site allows recovery.
            if (!registering && config.passwordRecoveryEnabled()) {
                TextButton(
                    onClick = {
                        edited()
                        recovering = true
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !busy,
                ) { Text("忘记密码") }
            }
        }
    }
}
