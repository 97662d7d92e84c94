/*
 * Lets the user choose the chat font size from a fixed list, with a preview drawn in the current
 * size. Choosing only calls onSelect; the caller must pass the new size back in as fontSize before
 * the preview and the selected row change.
 */
package com.prinorio.chat

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
fun FontScreen(fontSize: Int, onSelect: (Int) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    PageColumn("字体大小") {
        // The preview uses the chosen size, as the chat's messages do.
        Text(
            text = "聊天文字预览：你好，今天想聊点什么？",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = fontSize.sp,
        )
        // The row matching fontSize is marked selected, and 17 carries the default tag. A fontSize
        // that is not in the list leaves no row selected.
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
internal const val DefaultFontSize = 17

/**
 * The default sits in the middle of seven sizes, two apart.
 */
private val FontSizes = listOf(13, 15, DefaultFontSize, 19, 21, 23, 25)
