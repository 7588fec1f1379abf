/*
 * Draws the bold student badge and, when the student flag is set, adds a check mark and turns the
 * text white.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.navyDeep

@Composable
private fun StudentLabel(studentChecked: Boolean) {
    Text(
        text = if (studentChecked) "ALUNO ✓" else "ALUNO",
        color = if (studentChecked) Color.White else navyDeep,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
    )
}
