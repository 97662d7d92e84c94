package com.prinorio.chat

internal class ItemContentTypeAt(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any?
{
    override fun invoke(p1: Int): Any?
    {
        // Same indexing rule as ItemKeyAt: an out-of-range p1 throws.
        return contentType(items[p1])
    }
}
