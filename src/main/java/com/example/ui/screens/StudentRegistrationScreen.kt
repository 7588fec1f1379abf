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

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.core.util.BrazilianValidators
import com.example.core.util.EcclesiasticalRoles
import com.example.data.local.StudentEntity
import com.example.data.remote.ViaCepResponse
import com.example.data.repository.IcbmRepository
import com.example.data.repository.StudentRegistrationInput
import com.example.ui.components.IcbmTopBar
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.theme.ByStarroLilac
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.IcbmBlue
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid
import com.example.ui.theme.PlayfairFamily
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.navyDeep
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Registration form screen: shows the LGPD consent dialog on request and, after a
// successful registration, a receipt dialog with the new student's data.
@Composable
fun StudentRegistrationScreen(
    isOnline: Boolean,
    onLookupCep: (cep: String, onResult: (ViaCepResponse) -> Unit) -> Unit,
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
    val sectionOffsets = remember { mutableStateMapOf<String, Int>() }

    // Holds whatever onCopyPhotoUri returns, so a failed copy that returns null also clears a
    // photo chosen earlier.
    val photoPath = remember { mutableStateOf<String?>(null) }
    // The pending camera Uri and path must outlive the gap between the permission request and the
    // camera result. The permission callback receives both, while the camera callback receives
    // only the path.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val pendingCameraPath = rememberSaveable { mutableStateOf<String?>(null) }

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
    ) { success -> onCameraPhotoResult(onNormalizeCameraPhoto, context, pendingCameraPath, photoPath, fieldErrors, formSummaryError, success) }

    // The camera launcher is passed in so it can be started from the permission result. The
    // qualified contract name refers to the same class that is imported above.
    val cameraPermLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted -> onCameraPermissionResult(context, cameraLauncher, pendingCameraUri, pendingCameraPath, isGranted) }

    // The Scaffold's padding values go to the content, so the form is laid out below the top bar.
    Scaffold(
        topBar = { StudentRegistrationTopBar(isOnline, onBack) }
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
                lgpdAcceptButton(lgpdAccepted, fieldErrors, formSummaryError, showLgpdDialog)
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
                    onClick = { copyCodeAndBack(context, displayReceipt, onBack, receiptStudent) }
                ) {
                    val newRegistrationLabel = "Realizar Nova Inscrição"
                    Text(newRegistrationLabel)
                }
            }
        )
    }
}

/**
 * The form under the top bar: photo, personal data, institution, the address and password card,
 * the LGPD consent and the submit button, in one scrolling column. Each section records its
 * offset in sectionOffsets, which scrollToFirstError reads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun studentRegistrationContent(
    scrollState: ScrollState,
    scope: CoroutineScope,
    onSubmit: (StudentRegistrationInput, (StudentEntity) -> Unit, (String, Map<String, String>) -> Unit) -> Unit,
    sectionOffsets: SnapshotStateMap<String, Int>,
    fieldErrors: MutableState<Map<String, String>>,
    photoPath: MutableState<String?>,
    cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fullName: MutableState<String>,
    formSummaryError: MutableState<String?>,
    cpf: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    birthDate: MutableState<String>,
    institutionName: MutableState<String>,
    roleExpanded: MutableState<Boolean>,
    ecclesiasticalRole: MutableState<String>,
    onLookupCep: (String, (ViaCepResponse) -> Unit) -> Unit,
    cep: MutableState<String>,
    street: MutableState<String>,
    neighborhood: MutableState<String>,
    city: MutableState<String>,
    stateUf: MutableState<String>,
    number: MutableState<String>,
    complement: MutableState<String>,
    ufExpanded: MutableState<Boolean>,
    unlockPassword: MutableState<String>,
    unlockPasswordVisible: MutableState<Boolean>,
    lgpdAccepted: MutableState<Boolean>,
    showLgpdDialog: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    receiptStudent: MutableState<StudentEntity?>,
    paddingValues: PaddingValues
) {
    val errors = fieldErrors.value
    val clearError: (String) -> Unit = { clearFieldError(fieldErrors, formSummaryError, it) }
    fun Modifier.section(key: String) = onGloballyPositioned { sectionOffsets[key] = it.positionInParent().y.toInt() }
    Column(
        modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(scrollState).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        formSummaryError.value?.let {
            Text(it, color = crimsonRejected, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("reg_form_summary_error"))
        }
        Column(Modifier.section("sec_personal"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                StudentPhotoAvatar(photoPath.value, null, fullName.value, Modifier.size(72.dp, 96.dp).clip(RoundedCornerShape(10.dp)))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = { cameraPermLauncher.launch(Manifest.permission.CAMERA) }, modifier = Modifier.testTag("btn_photo_camera")) { Text("Tirar Foto") }
                    OutlinedButton(
                        onClick = { galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        modifier = Modifier.testTag("btn_photo_gallery")
                    ) { Text("Escolher da Galeria") }
                }
            }
            errors["photo"]?.let { Text(it, color = crimsonRejected, modifier = Modifier.testTag("err_photo")) }
            RegistrationField(fullName, "fullName", "Nome Completo", errors, clearError)
            RegistrationField(cpf, "cpf", "CPF", errors, clearError, KeyboardType.Number, BrazilianValidators::formatCpf)
            RegistrationField(email, "email", "E-mail", errors, clearError, KeyboardType.Email)
            RegistrationField(phone, "phone", "Celular", errors, clearError, KeyboardType.Phone, BrazilianValidators::formatPhone)
            RegistrationField(birthDate, "birthDate", "Data de Nascimento (dd/mm/aaaa)", errors, clearError, KeyboardType.Number, BrazilianValidators::formatDateBr)
        }
        Column(Modifier.section("sec_institution"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            RegistrationField(institutionName, "institutionName", "Instituição / Igreja", errors, clearError)
            ExposedDropdownMenuBox(expanded = roleExpanded.value, onExpandedChange = { roleExpanded.value = !roleExpanded.value }) {
                OutlinedTextField(
                    value = ecclesiasticalRole.value,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Cargo Eclesiástico") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = roleExpanded.value) },
                    isError = errors.containsKey("ecclesiasticalRole"),
                    supportingText = errors["ecclesiasticalRole"]?.let { { Text(it, color = crimsonRejected) } },
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth().testTag("reg_ecclesiasticalRole")
                )
                ExposedDropdownMenu(expanded = roleExpanded.value, onDismissRequest = { roleExpanded.value = false }) {
                    EcclesiasticalRoles.OFFICIAL_OPTIONS.forEach { option ->
                        DropdownMenuItem(text = { Text(option) }, onClick = {
                            ecclesiasticalRole.value = option
                            roleExpanded.value = false
                            clearError("ecclesiasticalRole")
                        })
                    }
                }
            }
        }
        Card(Modifier.fillMaxWidth().section("sec_address")) {
            RegistrationFormCardContent(
                cep, errors, street, neighborhood, city, stateUf, number, complement, ufExpanded, unlockPassword, unlockPasswordVisible,
                onLookupCepClick = { lookupCepAction(onLookupCep, cep, street, fieldErrors, formSummaryError, neighborhood, city, stateUf) },
                clearError = clearError
            )
        }
        Column(Modifier.section("sec_lgpd")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticking opens the consent dialog, whose accept button sets the flag.
                Checkbox(
                    checked = lgpdAccepted.value,
                    onCheckedChange = { if (it) showLgpdDialog.value = true else lgpdAccepted.value = false },
                    modifier = Modifier.testTag("reg_lgpd_checkbox")
                )
                Text("Li e autorizo o tratamento dos meus dados (LGPD)", style = MaterialTheme.typography.bodySmall)
            }
            errors["lgpdAccepted"]?.let { Text(it, color = crimsonRejected, modifier = Modifier.testTag("err_lgpdAccepted")) }
        }
        Button(
            onClick = {
                submitRegistration(
                    onSubmit, isSubmitting, photoPath, fullName, cpf, email, phone, birthDate, institutionName, ecclesiasticalRole,
                    cep, street, number, complement, neighborhood, city, stateUf, lgpdAccepted, unlockPassword,
                    fieldErrors, formSummaryError, sectionOffsets, scope, scrollState, receiptStudent
                )
            },
            enabled = !isSubmitting.value,
            modifier = Modifier.fillMaxWidth().testTag("btn_submit_registration")
        ) { Text(if (isSubmitting.value) "Enviando..." else "Concluir Inscrição", fontWeight = FontWeight.Bold) }
    }
}

// One text field of the form: its value passes through format, and an edit clears the field's error.
@Composable
private fun RegistrationField(
    state: MutableState<String>,
    key: String,
    label: String,
    errors: Map<String, String>,
    clearError: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    format: (String) -> String = { it }
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = format(it); clearError(key) },
        label = { Text(label) },
        singleLine = true,
        isError = errors.containsKey(key),
        supportingText = errors[key]?.let { { Text(it, color = crimsonRejected, modifier = Modifier.testTag("err_$key")) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag("reg_$key")
    )
}

/**
 * Field keys listed in the order the form presents them, from photo to the consent checkbox.
 * "photo" is the same key that clearFieldError receives above.
 * This order decides which error wins when several exist. For example, errors on "email" and "cep"
 * pick "email", which maps to sec_personal.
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

/*
 * Helpers for a student registration form. Validation errors are kept as a map from field key to
 * message, alongside a summary message. When validation fails, the first field with an error, in a
 * fixed order, selects a form section, and the screen animates to that section's recorded scroll
 * offset. For the photo, a granted camera permission creates a cache file and its content URI,
 * saves both as pending, and launches capture. The capture result then reads the pending path and
 * sets the photo, so the permission handler must run first.
 */
private fun clearFieldError(
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    key: String
) {
    var fieldErrors by fieldErrorsState
    var formSummaryError by formSummaryErrorState
    // If the key has no error, nothing changes, and the summary stays as it is.
    if (fieldErrors.containsKey(key)) {
        fieldErrors = fieldErrors - key
        // The summary is cleared only when the last field error is removed.
        if (fieldErrors.isEmpty()) formSummaryError = null
    }
}

private fun scrollToFirstError(
    sectionOffsets: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    scrollState: ScrollState,
    errors: Map<String, String>
) {
    // If none of the error keys appear in the scroll order, the function returns without
    // scrolling.
    val firstKey = REG_FIELD_SCROLL_ORDER.firstOrNull { errors.containsKey(it) } ?: return
    // Each field scrolls to the top of the section that contains it
    val sectionKey = when (firstKey) {
        "photo", "fullName", "cpf", "email", "phone", "birthDate" -> "sec_personal"
        "institutionName", "ecclesiasticalRole" -> "sec_institution"
        "cep", "street", "number", "complement", "neighborhood", "city", "stateUf", "unlockPassword" -> "sec_address"
        else -> "sec_lgpd"
    }
    // A section with no recorded offset scrolls to the top, and a negative offset is clamped to 0.
    val y = (sectionOffsets[sectionKey] ?: 0).coerceAtLeast(0)
    // The animation runs in the given scope, so this function returns before the scroll finishes.
    scope.launch { scrollState.animateScrollTo(y) }
}

private fun onCameraPhotoResult(
    onNormalizeCameraPhoto: (Context, String) -> String?,
    context: Context,
    pendingCameraPathState: MutableState<String?>,
    photoPathState: MutableState<String?>,
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    success: Boolean
) {
    val pendingCameraPath by pendingCameraPathState
    var photoPath by photoPathState
    // A cancelled capture leaves the previous photo and its error unchanged.
    if (success && pendingCameraPath != null) {
        // tenta normalizar a foto da câmera
        val normalized = onNormalizeCameraPhoto(context, pendingCameraPath!!)
        // If normalizing returns null, the raw capture path is used.
        photoPath = normalized ?: pendingCameraPath
        clearFieldError(fieldErrorsState, formSummaryErrorState, "photo")
    }
}

private fun onCameraPermissionResult(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUriState: MutableState<Uri?>,
    pendingCameraPathState: MutableState<String?>,
    granted: Boolean
) {
    var pendingCameraUri by pendingCameraUriState
    var pendingCameraPath by pendingCameraPathState
    if (granted) {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val imgFile = File(dir, "cam_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared by the app for this cache path.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imgFile
        )
        // The path is stored before launching, so the capture result can read it.
        pendingCameraUri = uri
        pendingCameraPath = imgFile.absolutePath
        // A denied permission does nothing.
        cameraLauncher.launch(uri)
    }
}

@Composable
private fun StudentRegistrationTopBar(
    isOnline: Boolean,
    onBack: () -> Unit
) {
    IcbmTopBar(
        title = "Cadastrar Aluno",
        subtitle = "Ficha de Inscrição • ICBM",
        isOnline = isOnline,
        onBack = onBack
    )
}

/*
 * Handles the student registration form's actions: CEP address autofill, UF selection, submission,
 * LGPD acceptance and closing the receipt. Every action reads and writes Compose MutableState
 * holders through small get/set helpers. They all share a field-error map keyed by field name and
 * a single summary error message. Submission validates locally first and only then calls onSubmit,
 * whose success and failure callbacks reset the submitting flag and either publish the receipt
 * student or show the server's errors.
 */
// Fills in only the address fields that the CEP lookup returned non-blank.
private fun lookupCepAction(
    onLookupCep: (String, (ViaCepResponse) -> Unit) -> Unit,
    cepState: MutableState<String>,
    streetState: MutableState<String>,
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    neighborhoodState: MutableState<String>,
    cityState: MutableState<String>,
    stateUfState: MutableState<String>
) {
    // The current CEP text goes to onLookupCep, and the ViaCep result arrives in the callback. A
    // response with a blank bairro, for example, leaves the neighborhood field and its error
    // untouched. Number and complement are never changed by the lookup.
    onLookupCep(getCep(cepState)) { viaCep ->
        if (!viaCep.logradouro.isNullOrBlank()) {
            setStreet(streetState, viaCep.logradouro)
            // The key names this field's entry in the shared error map, so the autofilled field
            // stops being highlighted.
            clearFieldError(fieldErrorsState, formSummaryErrorState, "street")
        }
        if (!viaCep.bairro.isNullOrBlank()) {
            setNeighborhood(neighborhoodState, viaCep.bairro)
            clearFieldError(fieldErrorsState, formSummaryErrorState, "neighborhood")
        }
        if (!viaCep.localidade.isNullOrBlank()) {
            setCity(cityState, viaCep.localidade)
            clearFieldError(fieldErrorsState, formSummaryErrorState, "city")
        }
        if (!viaCep.uf.isNullOrBlank()) {
            setStateUf(stateUfState, viaCep.uf)
            clearFieldError(fieldErrorsState, formSummaryErrorState, "stateUf")
        }
    }
}

/**
 * Runs when a UF is picked from the dropdown: it stores the value, collapses the menu and clears
 * any pending stateUf error.
 */
private fun selectUfAction(
    uf: String,
    stateUfState: MutableState<String>,
    ufExpandedState: MutableState<Boolean>,
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>
) {
    setStateUf(stateUfState, uf)
    setUfExpanded(ufExpandedState, false)
    clearFieldError(fieldErrorsState, formSummaryErrorState, "stateUf")
}

/**
 * Snapshots every form field into one StudentRegistrationInput, so the later callbacks act on the
 * values read at tap time.
 */
private fun submitRegistration(
    onSubmit: (
        StudentRegistrationInput,
        (StudentEntity) -> Unit,
        (String, Map<String, String>) -> Unit
    ) -> Unit,
    isSubmittingState: MutableState<Boolean>,
    photoPathState: MutableState<String?>,
    fullNameState: MutableState<String>,
    cpfState: MutableState<String>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    birthDateState: MutableState<String>,
    institutionNameState: MutableState<String>,
    ecclesiasticalRoleState: MutableState<String>,
    cepState: MutableState<String>,
    streetState: MutableState<String>,
    numberState: MutableState<String>,
    complementState: MutableState<String>,
    neighborhoodState: MutableState<String>,
    cityState: MutableState<String>,
    stateUfState: MutableState<String>,
    lgpdAcceptedState: MutableState<Boolean>,
    unlockPasswordState: MutableState<String>,
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    sectionOffsets: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    scrollState: ScrollState,
    receiptStudentState: MutableState<StudentEntity?>
) {
    // Ignores taps while a previous submission is in flight; the flag is set below only after
    // local validation passes.
    if (isSubmitting(isSubmittingState)) return
    val input = StudentRegistrationInput(
        photoPath = getPhotoPath(photoPathState),
        fullName = getFullName(fullNameState),
        cpf = getCpf(cpfState),
        email = getEmail(emailState),
        phone = getPhone(phoneState),
        birthDate = getBirthDate(birthDateState),
        institutionName = getInstitutionName(institutionNameState),
        ecclesiasticalRole = getEcclesiasticalRole(ecclesiasticalRoleState),
        cep = getCep(cepState),
        street = getStreet(streetState),
        number = getNumber(numberState),
        complement = getComplement(complementState),
        neighborhood = getNeighborhood(neighborhoodState),
        city = getCity(cityState),
        stateUf = getStateUf(stateUfState),
        lgpdAccepted = isLgpdAccepted(lgpdAcceptedState),
        unlockPassword = getUnlockPassword(unlockPasswordState)
    )
    // A photo is not required locally. If this returns, say,
    // cpf and email entries, both fields are highlighted, the summary is set, the view scrolls,
    // and onSubmit is never called.
    val localErrors = IcbmRepository.validateRegistrationFields(input, requirePhoto = false)
    if (localErrors.isNotEmpty()) {
        setFieldErrors(fieldErrorsState, localErrors)
        setFormSummaryError(
            formSummaryErrorState,
            "Não foi possível concluir sua inscrição. Verifique os campos destacados e corrija as informações."
        )
        // The section offsets and the scroll state let the helper bring the first invalid field
        // into view.
        scrollToFirstError(sectionOffsets, scope, scrollState, localErrors)
        return
    }
    // Clears errors left over from an earlier attempt before sending.
    setFieldErrors(fieldErrorsState, emptyMap())
    setFormSummaryError(formSummaryErrorState, null)
    // Set before onSubmit so that a second tap during the request hits the guard at the top.
    setSubmitting(isSubmittingState, true)
    onSubmit(
        input,
        { newStudent ->
            setSubmitting(isSubmittingState, false)
            setFieldErrors(fieldErrorsState, emptyMap())
            setFormSummaryError(formSummaryErrorState, null)
            // A non-null receipt student is the state that copyCodeAndBack later resets to null.
            setReceiptStudent(receiptStudentState, newStudent)
        },
        { serverError, serverFieldErrors ->
            setSubmitting(isSubmittingState, false)
            // The server's map replaces the whole error map; an empty map leaves no field
            // highlighted.
            setFieldErrors(fieldErrorsState, serverFieldErrors)
            // A blank server message such as "" falls back to the generic text telling the user
            // their data was kept.
            setFormSummaryError(
                formSummaryErrorState,
                serverError.ifBlank {
                    "Não foi possível salvar seu cadastro neste momento. Suas informações foram preservadas. Tente novamente."
                }
            )
            // Scrolls only when the server named specific fields; a general failure keeps the
            // current scroll position.
            if (serverFieldErrors.isNotEmpty()) {
                scrollToFirstError(sectionOffsets, scope, scrollState, serverFieldErrors)
            }
        }
    )
}

/**
 * Dialog button composable: accepting sets the LGPD flag, clears its error and closes the dialog
 * in one click.
 */
@Composable
private fun lgpdAcceptButton(
    lgpdAcceptedState: MutableState<Boolean>,
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    showLgpdDialogState: MutableState<Boolean>
) {
    Button(
        onClick = {
            setLgpdAccepted(lgpdAcceptedState, true)
            clearFieldError(fieldErrorsState, formSummaryErrorState, "lgpdAccepted")
            setShowLgpdDialog(showLgpdDialogState, false)
        }
    ) { Text("Li e Aceito (habilitar)", color = IcbmBlue, fontWeight = FontWeight.Bold) }
}

// Copies the student code to the clipboard, closes the receipt and leaves the screen.
private fun copyCodeAndBack(
    context: Context,
    student: StudentEntity,
    onBack: () -> Unit,
    receiptStudentState: MutableState<StudentEntity?>
) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is only the clip's label; the text actually copied is the student's code.
    cm.setPrimaryClip(ClipData.newPlainText("Código Aluno EXEMPLO", student.studentCode))
    // The receipt is cleared before onBack runs, so it is no longer set once the screen is left.
    setReceiptStudent(receiptStudentState, null)
    onBack()
}

// Read and write the form holders for the actions above.
private fun getPhotoPath(state: MutableState<String?>) = state.value
private fun getFullName(state: MutableState<String>) = state.value
private fun getCpf(state: MutableState<String>) = state.value
private fun getEmail(state: MutableState<String>) = state.value
private fun getPhone(state: MutableState<String>) = state.value
private fun getBirthDate(state: MutableState<String>) = state.value
private fun getInstitutionName(state: MutableState<String>) = state.value
private fun getEcclesiasticalRole(state: MutableState<String>) = state.value
private fun getCep(state: MutableState<String>) = state.value
private fun getStreet(state: MutableState<String>) = state.value
private fun getNumber(state: MutableState<String>) = state.value
private fun getComplement(state: MutableState<String>) = state.value
private fun getNeighborhood(state: MutableState<String>) = state.value
private fun getCity(state: MutableState<String>) = state.value
private fun getStateUf(state: MutableState<String>) = state.value
private fun getUnlockPassword(state: MutableState<String>) = state.value
private fun isLgpdAccepted(state: MutableState<Boolean>) = state.value
private fun isSubmitting(state: MutableState<Boolean>) = state.value
private fun setStreet(state: MutableState<String>, value: String) { state.value = value }
private fun setNeighborhood(state: MutableState<String>, value: String) { state.value = value }
private fun setCity(state: MutableState<String>, value: String) { state.value = value }
private fun setStateUf(state: MutableState<String>, value: String) { state.value = value }
private fun setUfExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setLgpdAccepted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowLgpdDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFieldErrors(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }
private fun setFormSummaryError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setReceiptStudent(state: MutableState<StudentEntity?>, value: StudentEntity?) { state.value = value }

/*
 * Renders the body of the student registration card: CEP, street, number, complement,
 * neighborhood, city, state (UF) and unlock password. Every value is a MutableState owned by the
 * caller and passed in, so each edit made here is written straight into the caller's state.
 * Validation messages arrive as a map keyed by field name. Each field shows its own entry and
 * calls clearError with the same key on every edit, so a message disappears as soon as the user
 * changes that field. The CEP lookup itself is left to the caller through onLookupCepClick, while
 * the password also gets a local length check when the map holds no message for it.
 */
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
