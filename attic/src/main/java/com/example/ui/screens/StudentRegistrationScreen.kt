/*
 * Runs the student registration form, keeping every field as remembered state and passing it, with
 * the photo launchers, to studentRegistrationContent for rendering and input. Address lookup,
 * photo copying and normalizing, and submission are all supplied by the caller, so the screen
 * holds no data access of its own. A gallery pick copies the chosen Uri straight away, while the
 * camera path first requests permission and then uses the pending Uri and path held in state. Two
 * dialogs are driven by state: showLgpdDialog opens the consent dialog, and a non-null
 * receiptStudent opens the receipt, which only its button can close.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.util.BrazilianValidators
import com.example.data.local.StudentEntity
import com.example.data.remote.ViaCepResponse
import com.example.data.repository.StudentRegistrationInput
import com.example.ui.theme.ByStarroLilac
import com.example.ui.theme.PlayfairFamily
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.navyDeep

// Registration form screen: shows the LGPD consent dialog on request and, after a
// successful registration, a receipt dialog with the new student's data.
@Composable
fun StudentRegistrationScreen(
    isOnline: Boolean,
    onLookupCep: (cep: String, onResult: (ViaCepResponse?) -> Unit) -> Unit,
    onCopyPhotoUri: (Context, Uri) -> String?,
    onNormalizeCameraPhoto: (Context, String) -> String?,
    onSubmit: (
        input: StudentRegistrationInput,
        onSuccess: (StudentEntity) -> Unit,
        onError: (message: String, fieldErrors: Map<String, String>) -> Unit
    ) -> Unit,
    onBack: () -> Unit
) {
    // Captured once during composition so the launcher callbacks and the receipt button all use
    // the same Context.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // A snapshot state map, so composables that read an offset recompose when it is written.
    val sectionOffsets = remember { mutableStateMapOf<String, Float>() }

    // Holds whatever onCopyPhotoUri returns, so a failed copy that returns null also clears a
    // photo chosen earlier.
    val photoPath = remember { mutableStateOf<String?>(null) }
    // The pending camera Uri and path must outlive the gap between the permission request and the
    // camera result. The permission callback receives both, while the camera callback receives
    // only the path.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    val pendingCameraPath = remember { mutableStateOf<String?>(null) }

    val fullName = remember { mutableStateOf("") }
    val cpf = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    val institutionName = remember { mutableStateOf("") }
    val ecclesiasticalRole = remember { mutableStateOf("") }
    val roleExpanded = remember { mutableStateOf(false) }
    val cep = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val complement = remember { mutableStateOf("") }
    val neighborhood = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    // Starts at "SP", unlike the other fields, which start empty.
    val stateUf = remember { mutableStateOf("SP") }
    val ufExpanded = remember { mutableStateOf(false) }
    val unlockPassword = remember { mutableStateOf("") }
    val unlockPasswordVisible = remember { mutableStateOf(false) }
    val lgpdAccepted = remember { mutableStateOf(false) }
    val showLgpdDialog = remember { mutableStateOf(false) }
    // Null hides the receipt dialog; a saved StudentEntity here shows it.
    val receiptStudent = remember { mutableStateOf<StudentEntity?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }

    // Holds a read-only Map, so any change must assign a new map to trigger recomposition; keys
    // such as "photo" name the field.
    val fieldErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val formSummaryError = remember { mutableStateOf<String?>(null) }

    // PickVisualMedia delivers null when the user cancels, in which case the photo and errors stay
    // as they were.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // The copy runs before the "photo" error is cleared, so the error is removed even when
            // the copy yields null.
            photoPath.value = onCopyPhotoUri(context, uri)
            clearFieldError(fieldErrors, formSummaryError, "photo")
        }
    }

    // TakePicture reports only a Boolean, so the file location has to be tracked separately in
    // pendingCameraPath.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success -> onCameraResult(onNormalizeCameraPhoto, context, pendingCameraPath, photoPath, fieldErrors, formSummaryError, success) }

    // The camera launcher is passed in so it can be started from the permission result. The
    // qualified contract name refers to the same class that is imported above.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted -> onCameraPermissionResult(context, cameraLauncher, pendingCameraUri, pendingCameraPath, isGranted) }

    // The Scaffold's padding values go to the content, so the form is laid out below the top bar.
    Scaffold(
        topBar = { studentRegistrationTopBar(isOnline, onBack) }
    ) { paddingValues ->
        studentRegistrationContent(scrollState, scope, onSubmit, sectionOffsets, fieldErrors, photoPath, cameraPermLauncher, galleryLauncher, fullName, formSummaryError, cpf, email, phone, birthDate, institutionName, roleExpanded, ecclesiasticalRole, onLookupCep, cep, street, neighborhood, city, stateUf, number, complement, ufExpanded, unlockPassword, unlockPasswordVisible, lgpdAccepted, showLgpdDialog, isSubmitting, receiptStudent, paddingValues)
    }

    if (showLgpdDialog.value) {
        // Dismissing only hides the dialog; accepting is handled by lgpdDialogContent, which
        // receives the consent flag, the error state and the visibility flag.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showLgpdDialog.value = false },
            title = {
                Text(
                    "Autorização Oficial LGPD",
                    fontFamily = PlayfairFamily,
                    fontWeight = FontWeight.Bold,
                    color = ByStarroLilac
                )
            },
            text = {
                Text(
                    "Em conformidade com a Lei Geral de Proteção de Dados - LGPD, autorizo o tratamento dos meus dados descritos pessoalmente para a emissão do título oficial de inscrição no Instituto Aurora Brasil de Missões - ICBM e aceito receber comunicações e avisos de vencimento anuais.",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                lgpdDialogContent(lgpdAccepted, fieldErrors, formSummaryError, showLgpdDialog)
            }
        )
    }

    // Reading the state into a local value gives a non-null smart cast and one stable
    // StudentEntity for every line and the button lambda below.
    val displayReceipt = receiptStudent.value
    if (displayReceipt != null) {
        // The empty dismiss handler means a back press or outside tap leaves the receipt open.
        // Only the button, through onReceiptDone, can move on.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { /* Prevent dismiss accidentally */ },
            title = { Text("Cadastro Concluído com Sucesso!", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The test tag lets UI tests find the success message.
                    Text(
                        text = "Inscrição realizada com sucesso! Seu cadastro foi salvo no sistema ICBM. Seu código de inscrição é: ${displayReceipt.studentCode}.",
                        color = emeraldApproved,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("reg_success_message")
                    )
                    Text("Aluno: ${displayReceipt.fullName}")
                    Text("Código Único: ${displayReceipt.studentCode}", color = navyDeep, fontWeight = FontWeight.Bold)
                    Text("CPF: ${displayReceipt.cpf}")
                    Text("E-mail: ${displayReceipt.email}")
                    Text("Instituição: ${displayReceipt.institutionName}")
                    Text("Cargo Eclesiástico (Membro): ${displayReceipt.ecclesiasticalRole}")
                    // expiresAt is formatted with BrazilianValidators.formatDateOnlyBr.
                    Text("Validade da Autorização: ${BrazilianValidators.formatDateOnlyBr(displayReceipt.expiresAt)}")
                }
            },
            confirmButton = {
                Button(
                    onClick = { onReceiptDone(context, displayReceipt, onBack, receiptStudent) }
                ) {
                    val newRegistrationLabel = "Realizar Nova Inscrição"
                    Text(newRegistrationLabel)
                }
            }
        )
    }
}

/**
 * Field keys listed in the order the form presents them, from photo to the consent checkbox.
 * "photo" is the same key that clearFieldError receives above.
 */
private val REG_FIELD_SCROLL_ORDER = listOf(
    "photo",
    "fullName",
    "cpf",
    "email",
    "phone",
    "birthDate",
    "institutionName",
    "ecclesiasticalRole",
    "cep",
    "street",
    "number",
    "complement",
    "neighborhood",
    "city",
    "stateUf",
    "unlockPassword",
    "lgpdAccepted"
)
