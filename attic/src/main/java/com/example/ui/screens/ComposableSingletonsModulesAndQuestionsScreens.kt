/*
 * Holds fixed composable content blocks for the modules and questions screens, each built once as
 * a property of one object and reused wherever it is referenced. Most blocks are RowScope lambdas
 * that lay out an icon, a small Spacer and a label in one row, so they suit the content slot of a
 * button. Others are receiver-less lambdas for single icons or placeholder text, and one is a
 * lazy-list item that renders the footer. None of them reads any state, so every use draws the
 * same content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.components.IcbmInstitutionalFooter
import com.example.ui.theme.NavyDeep

/**
 * Each property is initialized once, when the object is first accessed, so every caller gets the
 * same lambda instance rather than a new one per composition.
 */
object `ComposableSingletons$ModulesAndQuestionsScreensKt` {
  /**
   * The icon passes a null contentDescription, so the "Registrar Presença" label is what describes
   * the row to accessibility services. maxLines = 1 with Ellipsis cuts an overlong label to one
   * line ending in "…".
   */
  internal val `lambda$368664749`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Checklist, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(text = "Registrar Presença", maxLines = 1, overflow = TextOverflow.Ellipsis) }
  /**
   * The spacer is 8.dp here, against 4 to 6.dp in the other rows, and the label is bold. The icon
   * is decorative and keeps its default 24.dp size.
   */
  internal val `lambda$-909208211`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text(text = "Concluir Módulo", fontWeight = FontWeight.Bold) }
  /**
   * NavyDeep overrides the default content color. The description text is what screen readers
   * announce for this icon-only block.
   */
  internal val `lambda$331978348`: @Composable() () -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Atualizar status dos alunos", tint = NavyDeep) }
  /**
   * Placeholder text for the student name search field.
   */
  internal val `lambda$1123745245`: @Composable() () -> Unit = { Text(text = "Buscar aluno pelo nome...") }
  internal val `lambda$2060460830`: @Composable() () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Buscar aluno") }
  /**
   * Only the icon is defined here. When it is shown, and what clearing does, is left to the code
   * that uses it.
   */
  internal val `lambda$7790679`: @Composable() () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Limpar busca") }
  internal val `lambda$1401683636`: @Composable() (RowScope.() -> Unit) = { Text(text = "Fechar") }
  /**
   * The playback rows share one layout: an 18.dp icon, a 4.dp gap, then a one-line label. Labels
   * without an overflow argument keep Text's default Clip, so a long label is cut off with no "…".
   */
  internal val `lambda$-1974117266`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "Play", modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Play", fontWeight = FontWeight.Bold, maxLines = 1) }
  internal val `lambda$515093676`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Pause, contentDescription = "Pause", modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Pause", maxLines = 1) }
  /**
   * Unlike Play and Pause, this label and the next two ellipsize when space is short.
   */
  internal val `lambda$1988404629`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.PlayCircle, contentDescription = "Continuar", modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Continuar", maxLines = 1, overflow = TextOverflow.Ellipsis) }
  internal val `lambda$-2038031925`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Replay10, contentDescription = "Retroceder", modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Retroceder", maxLines = 1, overflow = TextOverflow.Ellipsis) }
  internal val `lambda$-564720972`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Forward10, contentDescription = "Avançar", modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Avançar", maxLines = 1, overflow = TextOverflow.Ellipsis) }
  /**
   * This label is bold, as is Play's.
   */
  internal val `lambda$-232275571`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.Default.Stop, contentDescription = "Parar", modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Parar", fontWeight = FontWeight.Bold, maxLines = 1) }
  /**
   * The icon is 20.dp, against 18.dp in the playback rows, and the label uses the theme's
   * labelSmall style. That style is read from MaterialTheme when this block composes.
   */
  internal val `lambda$-296190230`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.VolumeDown, contentDescription = "Diminuir volume", modifier = Modifier.size(20.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Diminuir volume", maxLines = 1, style = MaterialTheme.typography.labelSmall) }
  internal val `lambda$1177120723`: @Composable() (RowScope.() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Aumentar volume", modifier = Modifier.size(20.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(text = "Aumentar volume", maxLines = 1, style = MaterialTheme.typography.labelSmall) }
  /**
   * The LazyItemScope receiver lets this run as an item body inside a lazy list. It passes compact
   * = true to the footer.
   */
  internal val `lambda$-715286092`: @Composable() (LazyItemScope.() -> Unit) = { IcbmInstitutionalFooter(compact = true) }
}
