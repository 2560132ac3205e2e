package com.solravia.messenger.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Background colours for initials; a name always maps to the same one.
private val AvatarColors = listOf(
    Color(0xFFE57373), Color(0xFF64B5F6), Color(0xFF81C784), Color(0xFFFFB74D),
    Color(0xFFBA68C8), Color(0xFF4DB6AC), Color(0xFFF06292), Color(0xFF7986CB),
)

/**
 * Round avatar: the image at imageUrl (loaded by Coil through the app's ImageLoader), or the
 * name's initials on a coloured circle when there is no url.
 */
@Composable
fun Avatar(name: String, imageUrl: String?, size: Dp) {
    val shape = Modifier.size(size).clip(CircleShape)
    if (imageUrl != null) {
        AsyncImage(model = imageUrl, contentDescription = name, contentScale = ContentScale.Crop, modifier = shape)
    } else {
        // hashCode can be negative, so the sign bit is masked off before taking the index.
        val color = AvatarColors[(name.hashCode() and Int.MAX_VALUE) % AvatarColors.size]
        Box(shape.background(color), contentAlignment = Alignment.Center) {
            Text(initials(name), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.4f).sp)
        }
    }
}

/** First letters of up to two words, uppercase: "anna maria lee" gives "AM", a blank name "?". */
private fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
