package com.prinorio.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FontScreen(fontSize: Int, onSelect: (Int) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = "字体大小",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        // The preview uses the chosen size, as the chat's messages do.
        Text(
            text = "聊天文字预览：你好，今天想聊点什么？",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = fontSize.sp,
        )
        FontSizes.forEach { size ->
            OptionRow(if (size == DefaultFontSize) "$size（默认）" else "$size", "", size == fontSize) { onSelect(size) }
        }
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("返回") }
    }
}

/**
 * 17 is the size ChatStorage and AppUi start from.
 */
private const val DefaultFontSize = 17

private val FontSizes = listOf(13, 15, DefaultFontSize, 19, 21, 23, 25)
