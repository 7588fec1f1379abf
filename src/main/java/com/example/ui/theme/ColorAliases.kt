/*
 * Other names under which the screens read the palette of Color.kt: lower-case spellings, getter
 * calls and generic role names. Each one points at its Color.kt value; only ByStarroLilac has no
 * counterpart there. They live in their own file because a lower-case val and its capitalised
 * twin would get the same JVM getter name in one file.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val navyDeep = NavyDeep
val navyMid = NavyMid
val goldPrimary = GoldPrimary
val goldDark = GoldDark
val goldSoft = GoldSoft
val goldContainerLight = GoldContainerLight
val surfaceVariantLight = SurfaceVariantLight
val outlineLight = OutlineLight
val emeraldApproved = EmeraldApproved
val emeraldSoft = EmeraldSoft
val crimsonRejected = CrimsonRejected
val crimsonSoft = CrimsonSoft
val amberPending = AmberPending
val amberSoft = AmberSoft
val slateText = SlateText

// Getter spellings; the JVM names keep them apart from the getters of the vals above
@JvmName("navyDeepOf") fun getNavyDeep() = NavyDeep
@JvmName("emeraldApprovedOf") fun getEmeraldApproved() = EmeraldApproved
@JvmName("crimsonRejectedOf") fun getCrimsonRejected() = CrimsonRejected

// Role names: brand, status and light-scheme roles
val NavyPrimary = NavyDeep
val NavyMedium = NavyMid
val IcbmBlue = NavyDeep
val brandPrimary = NavyDeep
val brandErrorBorder = CrimsonRejected
val ErrorRed = CrimsonRejected
val SuccessGreen = EmeraldApproved
val Warning = AmberPending
val InfoBlue = TealInfo
val GrayText = SlateText
val slateMuted = SlateText
val LightBackground = IvoryBackground
val LightOnBackground = TextPrimaryLight
val LightPrimary = NavyDeep
val LightSecondary = GoldDark

// Title colour of the LGPD consent dialog
val ByStarroLilac = Color(0xFF6D4C9F)
