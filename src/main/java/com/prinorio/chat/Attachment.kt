/*
 * Describes an attached file by name, MIME type and storage path.
 */
package com.prinorio.chat

data class Attachment(val name: String, val mime: String, val path: String) {
    /**
     * Matches any image/ subtype, such as image/png.
     */
    val isImage: Boolean get() = mime.startsWith("image/")
}
