/*
 * Opens the system photo picker limited to images, with the caller's input setting how many may be
 * picked, and returns the chosen URIs as a list.
 */
package com.prinorio.chat

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class PickChatImages : ActivityResultContract<Int, List<Uri>>() {
    override fun createIntent(context: Context, input: Int): Intent {
        val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        // An input of 1 uses the single-item picker, because the multiple picker requires a limit
        // above one.
        if (input == 1) return ActivityResultContracts.PickVisualMedia().createIntent(context, request)
        return ActivityResultContracts.PickMultipleVisualMedia(input).createIntent(context, request)
    }

    /**
     * The multiple-item parser also reads a single-item result, returning it as a one-element
     * list.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
        ActivityResultContracts.PickMultipleVisualMedia(CHAT_ATTACHMENT_LIMIT)
            .parseResult(resultCode, intent)
}
