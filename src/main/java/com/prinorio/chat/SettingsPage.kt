/*
 * Names the five settings pages, in declaration order.
 */
package com.prinorio.chat

enum class SettingsPage { ACCOUNT, CHECKOUT, MODELS, FONT, VOICE }
