/*
 * Declares a fixed set of seven Page constants.
 */
package com.prinorio.chat

enum class Page { CHAT, SETTINGS, ACCOUNT, CHECKOUT, MODELS, FONT, VOICE }
