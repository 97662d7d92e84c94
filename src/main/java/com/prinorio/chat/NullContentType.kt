/*
 * Gives every message the same null content type, shared as one object.
 */
package com.prinorio.chat

internal object NullContentType : (Message) -> Any?
{
    override fun invoke(message: Message): Any? = null
}
