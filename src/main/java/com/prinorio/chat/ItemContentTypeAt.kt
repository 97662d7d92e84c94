package com.prinorio.chat

internal class ItemContentTypeAt(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any?
    {
        // Same indexing rule as ItemKeyAt: an out-of-range index throws.
        return contentType(items[index])
    }
}
