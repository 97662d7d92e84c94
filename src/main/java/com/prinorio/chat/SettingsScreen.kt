/*
 * Shows the settings hub: the user's name, email and balance, rows that open subpages through
 * onOpen, and an update check. The check runs in the screen's coroutine scope and writes three
 * remembered states. checking blocks overlapping runs and disables the button, update holds the
 * message shown, and downloadUrl makes the download button appear. SettingsRow and PageColumn are
 * the shared building blocks of the other full-screen pages.
 */
package com.prinorio.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreen(
    user: User,
    choice: Choice?,
    fontSize: Int,
    voiceName: String,
    onBack: () -> Unit,
    onOpen: (SettingsPage) -> Unit,
    onOpenSource: (String) -> Unit,
) {
    // Remembered state lasts across recompositions but resets when the screen leaves composition.
    var checking by remember { mutableStateOf(false) }
    var update by remember { mutableStateOf<String?>(null) }
    // Set only when the published release is newer than the installed one.
    var downloadUrl by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves composition, which also cancels a check in
    // flight.
    val scope = rememberCoroutineScope()
    fun checkUpdate() {
        // A second call made before recomposition disables the button is dropped here.
        if (checking) return
        checking = true
        // The previous message and download button are cleared, so stale results never show during
        // a new check.
        update = null
        downloadUrl = null
        scope.launch {
            try {
                val release = AppUpdates.latest()
                // Only a positive result counts as newer; an equal or older release gives the
                // up-to-date message.
                if (release.compareToInstalled(BuildConfig.VERSION_NAME) > 0) {
                    update = "发现新版本 ${release.version}（当前 ${BuildConfig.VERSION_NAME}）"
                    downloadUrl = release.downloadUrl
                } else {
                    update = "已是最新版本 ${BuildConfig.VERSION_NAME}"
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving the screen does not show a failure
                // message.
                throw error
            } catch (error: Exception) {
                // The release parser's messages already say what was wrong with the config.
                update = when (error) {
                    is InterruptedIOException -> "检查更新超时，请稍后重试"
                    else -> "检查更新失败：${error.message ?: "请检查网络后重试"}"
                }
            } finally {
                // The reset runs on success, failure and cancellation alike, so the button cannot
                // stay disabled.
                checking = false
            }
        }
    }
    BackHandler(onBack = onBack)
    PageColumn("设置") {
        Text(text = user.name, color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp)
        Text(text = user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // String.format uses the default locale, so the decimal separator follows the device.
        Text(text = "余额：${"%.2f".format(user.balance)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        HorizontalDivider()
        SettingsRow("账户", "") { onOpen(SettingsPage.ACCOUNT) }
        SettingsRow("充值", "") { onOpen(SettingsPage.CHECKOUT) }
        SettingsRow("模型", choice?.model ?: "未选择") { onOpen(SettingsPage.MODELS) }
        SettingsRow("字体大小", "$fontSize") { onOpen(SettingsPage.FONT) }
        SettingsRow("朗读音色", voiceName) { onOpen(SettingsPage.VOICE) }
        HorizontalDivider()
        OutlinedButton(
            onClick = ::checkUpdate,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !checking,
        ) {
            Text(if (checking) "正在检查…" else "检查更新")
        }
        update?.let { Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
        // The download button exists only after a newer release has been found.
        downloadUrl?.let { url ->
            Button(onClick = { onOpenSource(url) }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                Text("下载新版本")
            }
        }
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("返回聊天") }
    }
}

/**
 * One line of the settings pages: a label and its current value, tappable when onClick is given.
 */
@Composable
internal fun SettingsRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp)
        Text(text = value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    }
}

/**
 * The scrolling column of every full-screen page (sign-in, settings, recharge, recovery), headed by its title.
 */
@Composable
internal fun PageColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        // The content runs in ColumnScope, which is why callers can centre a child with align.
        content()
    }
}
