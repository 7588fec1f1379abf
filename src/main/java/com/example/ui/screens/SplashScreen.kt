/*
 * Opening screen: the logo, the course name and a spinner on navy while the app prepares its
 * database and session. Once isInitialized turns true it calls onComplete, and the caller moves on
 * to the login route.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep

@Composable
fun SplashScreen(isInitialized: Boolean, onComplete: () -> Unit) {
    // Keyed on the flag, so the call happens once, when initialization has finished.
    LaunchedEffect(isInitialized) {
        if (isInitialized) onComplete()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(NavyDeep),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.img_icbm_logo),
            contentDescription = "Logotipo",
            modifier = Modifier.size(120.dp).clip(CircleShape)
        )
        Text(stringResource(R.string.course_title), color = GoldPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Preparando o aplicativo...", color = Color.White.copy(alpha = 0.85f))
        CircularProgressIndicator(color = GoldPrimary)
    }
}
