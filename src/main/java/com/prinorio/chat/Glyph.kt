/*
 * Defines the app's button glyphs, gives each a Chinese label and draws it as a compact
 * single-line text button. GlyphButton forwards onClick, modifier and enabled to a TextButton and
 * shows word at 14 sp.
 */
package com.prinorio.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The word mapping below is an exhaustive when with no else, so a new entry will not compile until
 * it gets a label.
 */
internal enum class Glyph {
    Menu,
    NewChat,
    Mute,
    Speaker,
    Reason,
    SearchWeb,
    Magnify,
    Add,
    Voice,
    Send,
    Stop,
    More,
    List,
    Close,
    Check,
    Copy,
    Retry,
    Edit,
    Camera,
    Image,
    File,
    Paperclip,
    Keyboard,
    ArrowRight,
    CaretUp,
    CaretDown,
    CaretLeft,
    CaretRight,
}

/** The glyphs have no art: each button shows its word instead. */
internal val Glyph.word: String
    get() = when (this) {
        Glyph.Menu -> "历史"
        Glyph.NewChat -> "新对话"
        Glyph.Mute -> "静音"
        Glyph.Speaker -> "朗读"
        Glyph.Reason -> "深度思考"
        Glyph.SearchWeb -> "联网搜索"
        Glyph.Magnify -> "搜索"
        Glyph.Add -> "添加"
        Glyph.Voice -> "语音"
        Glyph.Send -> "发送"
        Glyph.Stop -> "停止"
        Glyph.More -> "更多"
        Glyph.List -> "多选"
        Glyph.Close -> "关闭"
        Glyph.Check -> "完成"
        Glyph.Copy -> "复制"
        Glyph.Retry -> "重新生成"
        Glyph.Edit -> "编辑"
        Glyph.Camera -> "拍照"
        Glyph.Image -> "相册"
        Glyph.File -> "文件"
        Glyph.Paperclip -> "附件"
        Glyph.Keyboard -> "键盘"
        Glyph.ArrowRight -> "打开"
        Glyph.CaretUp -> "收起"
        Glyph.CaretDown -> "到底部"
        Glyph.CaretLeft -> "上一版"
        Glyph.CaretRight -> "下一版"
    }

/**
 * Callers can pass word to show other text for the same glyph. When enabled is false, the text
 * switches to the fixed gray disabled color.
 */
@Composable
internal fun GlyphButton(
    glyph: Glyph,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    word: String = glyph.word,
) {
    TextButton(
        onClick,
        modifier,
        enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = Accent, disabledContentColor = Color(0xFF5A5A5A)),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) { Text(word, fontSize = 14.sp, maxLines = 1) }
}
