/*
 * Draws the body of a password-change dialog but holds no state of its own. Every text value and
 * visibility flag comes in as a parameter, and every edit goes back out through its paired setter,
 * so the caller owns the state and must recompose with new values before anything on screen
 * changes. Each field's onValueChange first stores the new text and then sets the error to null,
 * so a shown message disappears on the next keystroke in any field. No validation runs here, and
 * only the errorMsg passed in decides whether a message appears.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crimsonRejected

// Body of the change-password dialog: instructions, an optional error message and
// three password fields, each with a visibility toggle. Editing any field clears the error.
@Composable
private fun ChangePasswordDialogContent(
    errorMsg: String?,
    setErrorMsg: (String?) -> Unit,
    currentPass: String,
    setCurrentPass: (String) -> Unit,
    showCurrent: Boolean,
    setShowCurrent: (Boolean) -> Unit,
    newPass: String,
    setNewPass: (String) -> Unit,
    showNew: Boolean,
    setShowNew: (Boolean) -> Unit,
    confirmPass: String,
    setConfirmPass: (String) -> Unit,
    showConfirm: Boolean,
    setShowConfirm: (Boolean) -> Unit
) {
    // The 10.dp spacing applies between whichever children are present, so when errorMsg is null
    // the gap closes up instead of leaving an empty slot above the fields.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The 8-character minimum is only stated in this text, and nothing in this composable
        // checks it.
        Text(
            text = "Defina uma nova senha pessoal com pelo menos 8 caracteres e confirme abaixo.",
            style = MaterialTheme.typography.bodySmall
        )

        // Null means no error. Any non-null value is drawn in crimsonRejected and semibold,
        // between the instructions and the first field.
        if (errorMsg != null) {
            Text(
                text = errorMsg,
                color = crimsonRejected,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Campo da Senha Atual
        OutlinedTextField(
            value = currentPass,
            onValueChange = { setCurrentPass(it); setErrorMsg(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dialog_current_pass_input"),
            label = { Text("Senha Atual (Provisória)") },
            trailingIcon = {
                IconButton(
                    onClick = { setShowCurrent(!showCurrent) },
                    modifier = Modifier.testTag("toggle_dialog_current_pass")
                ) {
                    // The icon shows the action a tap will take. While showCurrent is true the
                    // text is visible, so the icon is VisibilityOff with a "hide" description.
                    // While it is false the field is masked, so the icon is Visibility. The same
                    // flag picks the visualTransformation below, so the icon and the masking
                    // always agree.
                    Icon(
                        imageVector = if (showCurrent) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showCurrent) "Ocultar senha atual" else "Visualizar senha atual"
                    )
                }
            },
            visualTransformation = if (showCurrent) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )

        // Campo de Nova Senha
        OutlinedTextField(
            value = newPass,
            onValueChange = { setNewPass(it); setErrorMsg(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dialog_new_pass_input"),
            label = { Text("Nova Senha") },
            trailingIcon = {
                IconButton(
                    onClick = { setShowNew(!showNew) },
                    modifier = Modifier.testTag("toggle_dialog_new_pass")
                ) {
                    // This is the same toggle for the new password. A tap calls setShowNew with
                    // the inverse of the showNew value from the current composition, so the mask
                    // only flips once the caller stores that value and recomposes.
                    Icon(
                        imageVector = if (showNew) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showNew) "Ocultar nova senha" else "Visualizar nova senha"
                    )
                }
            },
            visualTransformation = if (showNew) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )

        // Confirmação de Nova Senha
        OutlinedTextField(
            value = confirmPass,
            onValueChange = { setConfirmPass(it); setErrorMsg(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dialog_confirm_pass_input"),
            label = { Text("Confirmar Nova Senha") },
            trailingIcon = {
                IconButton(
                    onClick = { setShowConfirm(!showConfirm) },
                    modifier = Modifier.testTag("toggle_dialog_confirm_pass")
                ) {
                    // The confirmation field has its own flag, so each of the three fields can be
                    // shown or hidden separately. Compose UI tests find these nodes by their
                    // testTag strings, so each tag must stay distinct from the other two fields'
                    // tags.
                    Icon(
                        imageVector = if (showConfirm) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showConfirm) "Ocultar confirmação de senha" else "Visualizar confirmação de senha"
                    )
                }
            },
            visualTransformation = if (showConfirm) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
    }
}
