/*
 * Holds fixed Compose content lambdas for the slide management modal: a close label, left and
 * right navigation icons, a success banner and an open button label. Each lambda is created once,
 * when the object is first used, and every caller shares that same instance. None of them reads
 * state, so they draw the same output each time. The RowScope lambdas fit Row-scoped content slots
 * such as button content. The plain ones fit icon slots or general content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.EmeraldApproved

// Static composable contents shared by the slide management modal.
object ComposableSingletons {
  /**
   * The RowScope receiver lets this lambda go where a Row-scoped content slot is expected, even
   * though it does not use the scope.
   */
  internal val closeButtonContent : @Composable RowScope.() -> Unit = {
      Text("Fechar")
    }
  /**
   * The 30.dp size matches nextScreenIcon, so the two arrows render the same size.
   */
  internal val previousScreenIcon : @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "Tela anterior",
        modifier = Modifier.size(30.dp)
      )
    }
  internal val nextScreenIcon : @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = "Próxima tela",
        modifier = Modifier.size(30.dp)
      )
    }
  internal val slideConnectedBanner : @Composable () -> Unit = {
      Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The content description is null because the Text beside it already states the same
        // message.
        Icon(
          Icons.Default.CloudDone,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = EmeraldApproved
        )
        // UI tests can find this text by the "slide_connected_banner" test tag, so renaming the
        // tag breaks those lookups.
        Text(
          text = "SLIDE ATIVADO COM SUCESSO!\nConectado à página https://slides.example/slide/slide.php",
          modifier = Modifier.testTag("slide_connected_banner"),
          color = EmeraldApproved,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodySmall
        )
      }
    }
  /**
   * The icon has no content description because the "Abrir" label carries the meaning, and the
   * 4.dp spacer separates the icon from that label.
   */
  internal val openButtonContent : @Composable RowScope.() -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
      )
      Spacer(Modifier.width(4.dp))
      Text("Abrir")
    }
  }
