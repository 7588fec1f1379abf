/*
 * Draws the professor's dashboard card: a banner whose status badge and button label change with
 * whether the course server is running. Data flows one way. The caller passes a CourseServerState,
 * and the screen reads only isRunning and connectedClientsCount from it. The only output is
 * onNavigate, which is called with the route "activate_course". Because the state arrives as a
 * plain parameter, the view changes only when the caller recomposes it with a new value.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.server.CourseServerState
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid

/**
 * The serverState default is built again on every call that omits it, so a caller that leaves it
 * out never shows a live server.
 */
@Composable
fun ProfessorDashboardScreen(
    activeClass: ActiveClassInfo? = null,
    serverState: CourseServerState = CourseServerState(),
    onNavigate: (String) -> Unit
) {
    Card {
        // Decorative banner
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // matchParentSize sizes the image to the Box after the Column is measured, so the text
            // content, not the picture, sets the banner height. Crop fills that area without
            // distortion, and the 0.24 alpha keeps the picture faint.
            Image(
                painter = painterResource(R.drawable.img_chaplaincy_banner),
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .alpha(0.24f),
                contentScale = ContentScale.Crop
            )
            // The gradient is semi-transparent and sits on top of the image, which keeps the white
            // and gold text readable. Padding comes after background in the chain, so the gradient
            // also covers the padded area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(NavyDeep.copy(alpha = 0.85f), NavyMid.copy(alpha = 0.65f))
                        )
                    )
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "SALA VIRTUAL DO CURSO",
                        color = GoldPrimary,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // A 999.dp corner radius is larger than half the badge height, so the corners
                    // clamp into a full pill shape. The badge is green while the server runs and
                    // translucent white when it is stopped.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = if (serverState.isRunning) EmeraldApproved else Color.White.copy(alpha = 0.16f)
                    ) {
                        Text(
                            text = if (serverState.isRunning) "CURSO ATIVO (${serverState.connectedClientsCount} conectados)" else "SERVIDOR PARADO",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Text(
                    text = "Transmita o Portal do Aluno via Wi-Fi local ou 4G/5G sem precisar instalar app nos celulares dos alunos.",
                    color = Color.White.copy(alpha = 0.92f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Both states navigate to the same route and only the label differs, so that
                // destination must handle both starting and managing the course. The testTag lets
                // UI tests locate this button.
                Button(
                    onClick = { onNavigate("activate_course") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("btn_ativar_curso_dashboard"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GoldPrimary,
                        contentColor = NavyDeep
                    )
                ) {
                    // The icon is decorative with a null description, so accessibility services
                    // read the text label as the button's name.
                    Icon(Icons.Default.WifiTethering, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (serverState.isRunning) "GERENCIAR CURSO ATIVO" else "ATIVAR CURSO",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
