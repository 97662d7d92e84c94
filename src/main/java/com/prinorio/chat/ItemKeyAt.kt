package com.prinorio.chat

internal class ItemKeyAt(
    private val key: (Message) -> String,
    private val items: List<Message>,
) : (Int) -> String
{
    override fun invoke(index: Int): String
    {
        // index must be within the bounds of items, or indexing throws.
        return key(items[index])
    }
}
