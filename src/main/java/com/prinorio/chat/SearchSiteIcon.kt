/*
 * Draws a round badge for a search source: the site's icon when a vetted HTTPS URL yields one,
 * else the site name's first letter. displaySite supplies that name, and the icon comes from a
 * cache or an asynchronous load.
 */
package com.prinorio.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The site name shown beside search sources. */
internal fun ChatSource.displaySite(): String {
    // Whitespace-only site names fall through to the URL.
    val name = siteName.trim()
    if (name.isNotEmpty()) return name
    return url.toHttpUrlOrNull()?.host?.removePrefix("www.") ?: url
}

@Composable
internal fun SearchSiteIcon(source: ChatSource, diameter: Dp, modifier: Modifier = Modifier) {
    val iconUrl = remember(source.siteIcon) {
        source.siteIcon.toHttpUrlOrNull()?.takeIf {
            // Any URL that is not HTTPS on port 443, or that carries a username or password,
            // becomes null and so shows the letter instead.
            it.isHttps && it.port == 443 && it.username.isEmpty() && it.password.isEmpty()
        }
    }
    // Keyed so that a new icon URL starts over with a fresh state
    val image = key(iconUrl) {
        // Seeding from the cache lets a cached icon appear on the first frame; the load runs only
        // on a cache miss.
        val bitmap by produceState(initialValue = iconUrl?.let(SearchIcons::cached)) {
            if (iconUrl != null && value == null) value = SearchIcons.load(iconUrl)
        }
        bitmap
    }
    val fallback = remember(source.siteName, source.url) {
        val site = source.displaySite()
        // offsetByCodePoints takes one whole code point, so a surrogate pair is never split;
        // "example.com" yields "E", and an empty name yields "·".
        if (site.isEmpty()) "·" else site.substring(0, site.offsetByCodePoints(0, 1)).uppercase()
    }
    // Cleared semantics keep accessibility services from announcing the badge.
    Box(
        modifier = modifier.size(diameter).clip(CircleShape)
            .background(Color(0xFF2D3E55)).clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        when (val icon = image) {
            null -> Text(
                fallback,
                color = Color(0xFFB9D3FC),
                fontSize = (0.54f * diameter.value).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            else -> Image(icon, contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}
