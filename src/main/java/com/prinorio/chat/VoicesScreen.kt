package com.prinorio.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null voice id is the system default voice.
 */
@Composable
internal fun VoicesScreen(
    voices: List<VoiceOption>,
    selected: String?,
    outputReady: Boolean?,
    onSelect: (String?) -> Unit,
    onSample: (String?) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    PageColumn("朗读音色") {
        // Null means the engine is still starting; false means it failed or is missing.
        when (outputReady) {
            null -> Text("朗读服务正在启动…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            false -> Text("设备上暂无可用的朗读服务", color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            true -> Unit
        }
        // A saved voice the engine no longer offers leaves the system default marked.
        val current = selected?.takeIf { id -> voices.any { it.id == id } }
        OptionRow("系统默认", "", current == null) { onSelect(null) }
        voices.forEach { voice ->
            OptionRow(voice.label, "", voice.id == current) { onSelect(voice.id) }
        }
        // A sample asked for while the engine starts waits for it, so only a failed engine disables it.
        Button(
            onClick = { onSample(current) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = outputReady != false,
        ) {
            Text("试听")
        }
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("返回") }
    }
}
