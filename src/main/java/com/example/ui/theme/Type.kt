/*
 * The app's text styles: Material 3's default type scale, which ChamarIcbmTheme passes to
 * MaterialTheme.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography

val appTypography = Typography()
