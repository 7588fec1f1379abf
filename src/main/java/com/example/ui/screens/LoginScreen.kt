/*
 * Entry screen. While isFirstRun it shows the first-run form that creates the Superadmin and the
 * Professor accounts; otherwise the login form. Both hand their fields to the caller together with
 * onLoginSuccess, which the view model calls once the user is signed in. An empty local database
 * while offline gets a notice, and the institutional footer at the bottom opens its modal.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.local.UserEntity
import com.example.ui.components.IcbmInstitutionalFooterModal
import com.example.ui.components.IcbmLoginFooterSection
import com.example.ui.theme.AmberSoft
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep

@Composable
fun LoginScreen(
    isOnline: Boolean,
    isFirstRun: Boolean,
    isEmptyDbOffline: Boolean,
    onLogin: (email: String, password: String, onSuccess: (UserEntity) -> Unit) -> Unit,
    onCompleteSetup: (superEmail: String, superName: String, superPass: String, profEmail: String, profName: String, profPass: String, onSuccess: (UserEntity) -> Unit) -> Unit,
    onLoginSuccess: (UserEntity) -> Unit
) {
    var showFooterModal by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(NavyDeep)) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.img_icbm_logo),
                contentDescription = "Logotipo",
                modifier = Modifier.size(96.dp).clip(CircleShape)
            )
            Text(stringResource(R.string.course_title), color = GoldPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(if (isOnline) "Conectado" else "Sem conexão (modo offline)", color = if (isOnline) EmeraldApproved else AmberSoft, style = MaterialTheme.typography.labelMedium)
            if (isEmptyDbOffline) {
                Card(colors = CardDefaults.cardColors(containerColor = AmberSoft), modifier = Modifier.fillMaxWidth().testTag("login_empty_db_offline")) {
                    Text(
                        "Nenhum usuário salvo neste aparelho. Conecte-se à internet para o primeiro acesso; depois o login funciona também offline.",
                        modifier = Modifier.padding(14.dp),
                        color = NavyDeep
                    )
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (isFirstRun) FirstRunForm(onCompleteSetup, onLoginSuccess) else LoginForm(onLogin, onLoginSuccess)
                }
            }
        }
        IcbmLoginFooterSection(onOpenFooterModal = { showFooterModal = true }, includeNavBarPadding = true)
    }
    if (showFooterModal) IcbmInstitutionalFooterModal(onDismiss = { showFooterModal = false })
}

@Composable
private fun LoginForm(onLogin: (String, String, (UserEntity) -> Unit) -> Unit, onLoginSuccess: (UserEntity) -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Acesso ao sistema", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        label = { Text("Login ou e-mail") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth().testTag("login_email")
    )
    PasswordField(password, { password = it }, "Senha", "login_password")
    FormError(error)
    Button(
        onClick = {
            if (email.isBlank() || password.isEmpty()) error = "Informe o login/e-mail de acesso e a senha."
            else { error = null; onLogin(email, password, onLoginSuccess) }
        },
        modifier = Modifier.fillMaxWidth().testTag("login_submit")
    ) { Text("ENTRAR") }
}

/** The six fields of the first run, in the order onCompleteSetup takes them. */
@Composable
private fun FirstRunForm(
    onCompleteSetup: (String, String, String, String, String, String, (UserEntity) -> Unit) -> Unit,
    onLoginSuccess: (UserEntity) -> Unit
) {
    val fields = remember { List(6) { mutableStateOf("") } }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Configuração inicial", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("Cadastre o Superadmin e o Professor responsável pelo curso.", style = MaterialTheme.typography.bodySmall)
    listOf("Superadmin" to 0, "Professor" to 3).forEach { (who, at) ->
        Text(who, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        OutlinedTextField(fields[at].value, { fields[at].value = it }, label = { Text("E-mail do $who") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("setup_email_$at"))
        OutlinedTextField(fields[at + 1].value, { fields[at + 1].value = it }, label = { Text("Nome do $who") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("setup_name_$at"))
        PasswordField(fields[at + 2].value, { fields[at + 2].value = it }, "Senha do $who", "setup_password_$at")
    }
    FormError(error)
    Button(
        onClick = {
            val v = fields.map { it.value }
            if (v.any { it.isBlank() }) error = "Preencha e-mail, nome e senha do Superadmin e do Professor."
            else { error = null; onCompleteSetup(v[0], v[1], v[2], v[3], v[4], v[5], onLoginSuccess) }
        },
        modifier = Modifier.fillMaxWidth().testTag("setup_submit")
    ) { Text("CONCLUIR CONFIGURAÇÃO") }
}

/** Password field with a show/hide toggle, shared by the login and password screens. */
@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String, tag: String) {
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                Icon(if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, if (visible) "Ocultar senha" else "Mostrar senha")
            }
        },
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

@Composable
internal fun FormError(error: String?) {
    if (error != null) Text(error, color = CrimsonRejected, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("form_error"))
}
