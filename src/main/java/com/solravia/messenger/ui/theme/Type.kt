package com.solravia.messenger.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontWeight

private val Defaults = Typography()

/**
 * Material3 defaults, with semibold titles so chat names stand out from message text.
 */
val MessengerTypography = Typography(
    titleLarge = Defaults.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = Defaults.titleMedium.copy(fontWeight = FontWeight.SemiBold),
)
