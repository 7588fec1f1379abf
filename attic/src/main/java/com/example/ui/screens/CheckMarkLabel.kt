/*
 * Draws a bold badge that sums up two check flags and a combined flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.navyDeep

@Composable
private fun CheckMarkLabel(bothChecked: Boolean, studentChecked: Boolean, profChecked: Boolean) {
    Text(
        text = when {
            // The combined flag is tested first, so it wins over whatever the single flags say.
            bothChecked -> "✓✓"
            studentChecked || profChecked -> "✓"
            else -> "—"
        },
        color = if (bothChecked || studentChecked || profChecked) Color.White else navyDeep,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}
