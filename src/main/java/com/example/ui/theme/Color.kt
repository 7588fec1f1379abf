/*
 * Fixed ARGB brand palette of navy, gold, neutral and status colors. The light and dark Material
 * color schemes in Theme.kt draw their roles from it.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand palette: deep navy + gold ──

// Primary navy
val NavyDeep = Color(0xFF0B2545)
val NavyMid = Color(0xFF133B6E)
val NavyLight = Color(0xFF1E5091)

// Accent gold
val GoldPrimary = Color(0xFFD4AF37)
/**
 * GoldDark is the light scheme's secondary color, while GoldPrimary becomes the dark scheme's
 * primary.
 */
val GoldDark = Color(0xFFA6831B)
val GoldSoft = Color(0xFFF6E7B4)
val GoldContainerLight = Color(0xFFFBF3D5)    // Very light gold surface

// Neutrals
val IvoryBackground = Color(0xFFF6F8FC)  // Light background
val SurfaceWhite = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFE9EFF8)
val OutlineLight = Color(0xFFC5D0E0)
val TextPrimaryLight = Color(0xFF0F172A)
val TextSecondaryLight = Color(0xFF475569)

// Dark mode neutrals
val NavySurfaceDark = Color(0xFF091B33)
val NavyCardDark = Color(0xFF112D52)
val TextPrimaryDark = Color(0xFFF1F5F9)
val TextSecondaryDark = Color(0xFFCBD5E1)

// Semantic status colors
val EmeraldApproved = Color(0xFF15803D)
/**
 * Each Soft shade sits behind its status color as a container. For example, CrimsonSoft backs
 * CrimsonRejected as the light errorContainer, and TealSoft backs TealInfo as the
 * tertiaryContainer.
 */
val EmeraldSoft = Color(0xFFDCFCE7)
val CrimsonRejected = Color(0xFFB91C1C)
val CrimsonSoft = Color(0xFFFEE2E2)
val AmberPending = Color(0xFFB45309)
val AmberSoft = Color(0xFFFEF3C7)
val TealInfo = Color(0xFF0F766E)
val TealSoft = Color(0xFFCCFBF1)

// SlateText is an alias of TextSecondaryLight
val SlateText = TextSecondaryLight
