/*
 * Renders the body of the student registration card: CEP, street, number, complement,
 * neighborhood, city, state (UF) and unlock password. Every value is a MutableState owned by the
 * caller and passed in, so each edit made here is written straight into the caller's state.
 * Validation messages arrive as a map keyed by field name. Each field shows its own entry and
 * calls clearError with the same key on every edit, so a message disappears as soon as the user
 * changes that field. The CEP lookup itself is left to the caller through onLookupCepClick, while
 * the password also gets a local length check when the map holds no message for it.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.example.core.util.BrazilianValidators
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid

// Content of the student registration card. It lays out the address, number, city,
// state and password fields, their inline error texts, the CEP lookup button and the
// state dropdown.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RegistrationFormCardContent(
    cepState: MutableState<String>,
    fieldErrors: Map<String, String>,
    streetState: MutableState<String>,
    neighborhoodState: MutableState<String>,
    cityState: MutableState<String>,
    stateUfState: MutableState<String>,
    numberState: MutableState<String>,
    complementState: MutableState<String>,
    ufExpandedState: MutableState<Boolean>,
    unlockPasswordState: MutableState<String>,
    unlockPasswordVisibleState: MutableState<Boolean>,
    // Starts the CEP lookup for the current form values.
    onLookupCepClick: () -> Unit,
    clearError: (String) -> Unit
) {
    // Property delegation makes each assignment below a write to the caller's MutableState. Any
    // composable reading that state, including this one, recomposes with the new value.
    var cep by cepState
    var street by streetState
    var neighborhood by neighborhoodState
    var city by cityState
    var stateUf by stateUfState
    var number by numberState
    var complement by complementState
    var ufExpanded by ufExpandedState
    var unlockPassword by unlockPasswordState
    var unlockPasswordVisible by unlockPasswordVisibleState

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each keystroke is run through BrazilianValidators.formatCep before it is stored, so
            // cepState always holds the formatted text rather than the raw input. The 1f weight
            // gives the field all the row width the lookup button does not take.
            OutlinedTextField(
                value = cep,
                onValueChange = { raw ->
                    cep = BrazilianValidators.formatCep(raw)
                    clearError("cep")
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("reg_cep"),
                label = { Text("CEP (ViaCEP Remote)") },
                singleLine = true,
                isError = fieldErrors.containsKey("cep"),
                supportingText = fieldErrors["cep"]?.let {
                    {
                        // fieldErrors[key]?.let { { ... } } yields null when the key has no
                        // message, so the supportingText slot is left empty. When a message
                        // exists, it is shown in red with an err_ test tag. The same pattern
                        // repeats for every field except the password.
                        Text(
                            text = it,
                            color = CrimsonRejected,
                            modifier = Modifier.testTag("err_cep")
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            // The click passes no arguments, so the caller must read the CEP from its own
            // cepState. The row is top-aligned, and the 4dp top padding with a 52dp height lines
            // the button up with the text field instead of letting it grow with the field's error
            // text.
            Button(
                onClick = onLookupCepClick,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .height(52.dp)
                    .testTag("btn_lookup_cep"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = NavyMid
                )
            ) {
                // The icon's content description repeats the button label.
                Icon(imageVector = Icons.Default.Search, contentDescription = "Buscar CEP")
                Spacer(modifier = Modifier.width(4.dp))
                Text("Buscar CEP", fontWeight = FontWeight.Bold)
            }
        }

        // Unlike the CEP, the street is stored exactly as typed. The "street" key used for
        // isError, supportingText and clearError must match the key the caller uses when it fills
        // fieldErrors.
        OutlinedTextField(
            value = street,
            onValueChange = { street = it; clearError("street") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reg_street"),
            label = { Text("Logradouro / Endereço") },
            singleLine = true,
            isError = fieldErrors.containsKey("street"),
            supportingText = fieldErrors["street"]?.let {
                {
                    Text(
                        text = it,
                        color = CrimsonRejected,
                        modifier = Modifier.testTag("err_street")
                    )
                }
            }
        )

        // The 0.4 and 0.6 weights split the row so the number field gets 40% of the width left
        // after the 10dp gap and the complement gets 60%.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = number,
                onValueChange = { number = it; clearError("number") },
                modifier = Modifier
                    .weight(0.4f)
                    .testTag("reg_number"),
                label = { Text("Número") },
                singleLine = true,
                isError = fieldErrors.containsKey("number"),
                supportingText = fieldErrors["number"]?.let {
                    {
                        Text(
                            text = it,
                            color = CrimsonRejected,
                            modifier = Modifier.testTag("err_number")
                        )
                    }
                }
            )

            // This composable does not decide whether the complement is required. It only shows an
            // error when the caller puts one under "complement".
            OutlinedTextField(
                value = complement,
                onValueChange = { complement = it; clearError("complement") },
                modifier = Modifier
                    .weight(0.6f)
                    .testTag("reg_complement"),
                label = { Text("Complemento") },
                singleLine = true,
                isError = fieldErrors.containsKey("complement"),
                supportingText = fieldErrors["complement"]?.let {
                    {
                        Text(
                            text = it,
                            color = CrimsonRejected,
                            modifier = Modifier.testTag("err_complement")
                        )
                    }
                }
            )
        }

        // Same pattern as the street field, using the "neighborhood" key for both the error lookup
        // and clearError.
        OutlinedTextField(
            value = neighborhood,
            onValueChange = { neighborhood = it; clearError("neighborhood") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reg_neighborhood"),
            label = { Text("Bairro / Distrito") },
            singleLine = true,
            isError = fieldErrors.containsKey("neighborhood"),
            supportingText = fieldErrors["neighborhood"]?.let {
                {
                    Text(
                        text = it,
                        color = CrimsonRejected,
                        modifier = Modifier.testTag("err_neighborhood")
                    )
                }
            }
        )

        // The city takes 65% of the row and the UF dropdown takes 35%.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = city,
                onValueChange = { city = it; clearError("city") },
                modifier = Modifier
                    .weight(0.65f)
                    .testTag("reg_city"),
                label = { Text("Cidade") },
                singleLine = true,
                isError = fieldErrors.containsKey("city"),
                supportingText = fieldErrors["city"]?.let {
                    {
                        Text(
                            text = it,
                            color = CrimsonRejected,
                            modifier = Modifier.testTag("err_city")
                        )
                    }
                }
            )

            // The Boolean that ExposedDropdownMenuBox passes to onExpandedChange is ignored, and
            // the flag is simply inverted. Each tap on the anchor therefore toggles the menu open
            // or closed.
            ExposedDropdownMenuBox(
                expanded = ufExpanded,
                onExpandedChange = { ufExpanded = !ufExpanded },
                modifier = Modifier.weight(0.35f)
            ) {
                // The field is read-only and its onValueChange does nothing, so stateUf can change
                // only through a menu item. The PrimaryNotEditable anchor type makes taps open the
                // menu instead of the keyboard.
                OutlinedTextField(
                    value = stateUf,
                    onValueChange = {},
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    readOnly = true,
                    label = { Text("UF") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = ufExpanded) },
                    isError = fieldErrors.containsKey("stateUf"),
                    supportingText = fieldErrors["stateUf"]?.let {
                        {
                            // The UF error sits under the anchor field, so it stays visible while
                            // the menu is closed.
                            Text(
                                text = it,
                                color = CrimsonRejected,
                                modifier = Modifier.testTag("err_stateUf")
                            )
                        }
                    }
                )
                // Dismissing the menu by tapping outside closes it and leaves the current stateUf
                // unchanged.
                ExposedDropdownMenu(
                    expanded = ufExpanded,
                    onDismissRequest = { ufExpanded = false }
                ) {
                    // Every entry of brazilianStates becomes one menu item. Picking one stores
                    // that exact string in stateUf, closes the menu and clears the "stateUf" error
                    // in a single click.
                    BrazilianValidators.brazilianStates.forEach { stateName ->
                        DropdownMenuItem(
                            text = { Text(stateName) },
                            onClick = {
                                stateUf = stateName
                                ufExpanded = false
                                clearError("stateUf")
                            }
                        )
                    }
                }
            }
        }

        // The divider separates the address fields above from the unlock password section below.
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // This caption explains what the password below is for and has its own test tag so tests
        // can find it.
        Text(
            text = "Digite a senha para desbloquear os dados do Portal do Aluno.",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = NavyDeep,
            modifier = Modifier.testTag("reg_password_description")
        )

        // A message from the caller takes priority over the local rule. Without one, the error
        // exists only when the text is non-empty and shorter than 6 characters after trimming. For
        // example, "  ab  " is 6 characters long but trims to 2, so it shows the error, while
        // "abcdef" does not. An empty password gives null here, so it shows the hint instead of an
        // error.
        val passwordError = fieldErrors["unlockPassword"]
            ?: if (unlockPassword.isNotEmpty() && unlockPassword.trim().length < 6) "A senha precisa ter pelo menos 6 caracteres." else null

        // clearError removes only the caller's message. The local length error does not live in
        // fieldErrors, so it goes away only once the text satisfies the trimmed length rule or is
        // cleared to empty.
        OutlinedTextField(
            value = unlockPassword,
            onValueChange = { unlockPassword = it; clearError("unlockPassword") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("reg_password"),
            label = { Text("Senha de Desbloqueio do Aluno") },
            leadingIcon = { Icon(imageVector = Icons.Default.Lock, contentDescription = null) },
            trailingIcon = {
                IconButton(onClick = { unlockPasswordVisible = !unlockPasswordVisible }) {
                    // The icon shows the action the tap will perform: VisibilityOff while the
                    // password is shown, Visibility while it is masked. The content description
                    // follows the same rule.
                    Icon(
                        imageVector = if (unlockPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (unlockPasswordVisible) "Ocultar senha" else "Mostrar senha"
                    )
                }
            },
            supportingText = {
                if (passwordError != null) {
                    // The red text uses the err_unlockPassword test tag, whether the message came
                    // from the caller or from the local length check.
                    Text(
                        text = passwordError,
                        color = CrimsonRejected,
                        modifier = Modifier.testTag("err_unlockPassword")
                    )
                } else {
                    // Unlike the other fields, the password's supportingText slot is always
                    // filled: it shows the hint when there is no error, so the field's height
                    // stays the same when an error appears or clears.
                    Text("Obrigatória (mín. 6 caracteres). Armazenada com criptografia.")
                }
            },
            isError = passwordError != null,
            visualTransformation = if (unlockPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
    }
}
