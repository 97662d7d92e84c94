package com.prinorio.chat

/**
 * Plain identifiers with no payload; each entry carries only its name and ordinal.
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
