/*
 * The app's text styles: Material 3's default type scale, which ChamarIcbmTheme passes to
 * MaterialTheme, and the font family the screens name for their display titles.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

val appTypography = Typography()

// Display family of dialog titles: the committed montserrat font
val PlayfairFamily = FontFamily(Font(R.font.montserrat))
