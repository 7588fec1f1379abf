/*
 * Renders a scrolling student enrollment form in Jetpack Compose and keeps every field's value in
 * local remembered state. A photo comes from one of two paths. The camera path asks for
 * permission, creates a file, wraps it in a FileProvider URI and opens the camera. The gallery
 * path uses the system photo picker. Both paths end by storing an absolute file path. A CEP lookup
 * callback fills the address fields. Once a valid CPF is typed, a data-protection dialog opens and
 * can scroll to the consent card. Validation and saving go to submitRegistration, which gets the
 * field values, setters for the error map, summary banner, submit flag and receipt, and the
 * section offsets.
 */
package com.example.ui.screens

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.BuildConfig
import com.example.core.util.EcclesiasticalRoles
import com.example.ui.components.IcbmInstitutionalFooter
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep
import com.example.ui.theme.slateText
import com.example.ui.theme.surfaceVariantLight
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Opt-in is needed because the top app bar and the exposed dropdown menus below are experimental
 * Material 3 APIs. The screen has no data source of its own. The CEP lookup is a suspend callback
 * run in the screen's coroutine scope. onSubmit is passed on to submitRegistration and returns the
 * saved Student. The back and menu callbacks are wired straight to the top bar icons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentRegistrationScreen(
    onLookupCep: suspend (String) -> CepLookupResult,
    onSubmit: (RegistrationDraft, RegistrationParentDraft?, RegistrationMinorDraft?) -> Student,
    onBackClick: () -> Unit,
    onMenuClick: () -> Unit
) {
    // All form state is held with remember, so it lasts while this composable stays in the
    // composition and starts from these defaults on entry. Text fields start empty, except the
    // institution name, which is prefilled and still editable.
    var fullName by remember { mutableStateOf("") }
    var cpf by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf("") }
    var institutionName by remember { mutableStateOf("Congregação SEMAR Monte Claro") }
    var ecclesiasticalRole by remember { mutableStateOf("") }

    // A successful CEP lookup overwrites street, neighborhood, city and state. All of them stay
    // editable by hand afterwards. Number and complement are only ever typed.
    var cep by remember { mutableStateOf("") }
    var street by remember { mutableStateOf("") }
    var neighborhood by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var stateUf by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var complement by remember { mutableStateOf("") }

    // lgpdAccepted is the consent checkbox value. showLgpdDialog is set by the CPF effect and by
    // the privacy-policy button, and cleared by either dialog action.
    var lgpdAccepted by remember { mutableStateOf(false) }
    var showLgpdDialog by remember { mutableStateOf(false) }
    // isLoadingCep swaps the CEP search icon for a spinner while a lookup runs. isSubmitting
    // disables the save button and changes its label.
    var isLoadingCep by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    // These are the open flags for the two dropdowns. Tapping the anchor toggles a flag; picking
    // an item or dismissing sets it back to false.
    var roleExpanded by remember { mutableStateOf(false) }
    var ufExpanded by remember { mutableStateOf(false) }
    // photoPath is the absolute path of the chosen picture and stays null until a camera or
    // gallery result yields a file. cameraPhotoUri must be stored before the camera launches,
    // because the take-picture result only reports success and carries no URI.
    var photoPath by remember { mutableStateOf<String?>(null) }
    var cameraPhotoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The unlock password field is shown only after a CEP lookup reports not-found or
    // provider-unavailable. Its value is passed to submitRegistration whether or not the field is
    // visible.
    var unlockPassword by remember { mutableStateOf("") }
    var unlockPasswordVisible by remember { mutableStateOf(false) }

    // fieldErrors maps field keys such as 'photo', 'fullName', 'cpf', 'cep' and 'lgpdAccepted' to
    // messages. A message shows only under the exact key its widget reads. The map is always
    // replaced with a new one through + or -, so each change triggers recomposition.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // formSummaryError drives the red banner above the save button. clearFieldError and the photo
    // callbacks clear it only once the error map becomes empty.
    var formSummaryError by remember { mutableStateOf<String?>(null) }
    // receiptStudent is written only through the setter handed to submitRegistration.
    var receiptStudent by remember { mutableStateOf<Student?>(null) }
    // The outer scrolling column uses this scroll state. The dialog's confirm action also uses it
    // for its animated scroll, and it is handed to submitRegistration.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Y offsets of the form sections, used to scroll to a section by key.
    val sectionOffsets = remember { mutableStateMapOf<String, Int>() }

    // The context is needed to create the camera's target file and to build its FileProvider URI.
    val context = LocalContext.current
    // This callback runs when the camera app returns. TakePicture only reports whether it saved
    // into the URI it was given, so the URI is read back from cameraPhotoUri, which was stored
    // before launch.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { isSaved ->
        if (isSaved) {
            cameraPhotoUri?.let { uri ->
                val imageFile = extractRegistrationFileFromUriOrNull(uri)
                if (imageFile != null) {
                    photoPath = imageFile.absolutePath
                    // This does the same as clearFieldError, which is a local function declared
                    // further down and so cannot be called from here.
                    fieldErrors = fieldErrors - "photo"
                    if (fieldErrors.isEmpty()) {
                        formSummaryError = null
                    }
                }
            }
        }
    }
    // The camera flow runs permission, then file and URI, then camera, then result. A denied
    // permission ends the flow quietly, with no error set.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            val imageUri = try {
                // The target file is created first and then wrapped in a content URI under the
                // authority '<applicationId>.fileprovider'. getUriForFile only succeeds if a
                // FileProvider with that authority covers the file's location.
                val photoFile = createPhotoFileForRegistration(context)
                androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${BuildConfig.APPLICATION_ID}.fileprovider",
                    photoFile
                ).also { cameraPhotoUri = it }
            } catch (_: Exception) {
                // Any failure creating the file or the URI gives null, so the camera is simply not
                // launched and cameraPhotoUri keeps its last value.
                null
            }
            if (imageUri != null) {
                takePictureLauncher.launch(imageUri)
            }
        }
    }
    // A gallery result is a content URI, or null if the user backs out, in which case nothing
    // changes. A usable URI goes through the same file extraction and error clearing as the camera
    // path.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val imageFile = extractRegistrationFileFromUriOrNull(uri)
            if (imageFile != null) {
                photoPath = imageFile.absolutePath
                fieldErrors = fieldErrors - "photo"
                if (fieldErrors.isEmpty()) {
                    formSummaryError = null
                }
            }
        }
    }

    // This re-runs whenever cpf changes. 14 is the length of a fully masked CPF, xxx.xxx.xxx-xx
    // (11 digits, two dots and a dash), so the check-digit test runs only on a complete value. The
    // dialog therefore reopens each time an edit turns the CPF back into a valid one, even after
    // it was dismissed.
    LaunchedEffect(cpf) {
        if (cpf.length == 14 && com.example.core.util.BrazilianValidators.isValidCpf(cpf)) {
            showLgpdDialog = true
        }
    }

    // Removes one field's message, and hides the summary banner only once no field errors remain.
    // Example: with errors for cpf and email, editing the CPF removes the cpf entry, leaves
    // email's error and keeps the banner.
    fun clearFieldError(field: String) {
        fieldErrors = fieldErrors - field
        if (fieldErrors.isEmpty()) {
            formSummaryError = null
        }
    }

    // Dismissing only closes the dialog, while confirming also scrolls to the consent card.
    // Neither action ticks the checkbox, which records consent on its own.
    if (showLgpdDialog) {
        AlertDialog(
            onDismissRequest = { showLgpdDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showLgpdDialog = false
                        scope.launch {
                            // There is a short pause after the dialog is hidden, before the scroll
                            // animation starts. If the consent card has not been laid out yet, the
                            // missing offset falls back to 0, the top of the form.
                            delay(100)
                            scrollState.animateScrollTo(sectionOffsets["sec_lgpd"] ?: 0)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B5E20))
                ) {
                    Text("Vou Aceitar os Termos LGPD")
                }
            },
            title = {
                Text(
                    "Aviso de Privacidade LGPD",
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1B5E20)
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The notice is static text. This screen neither stores nor sends it anywhere,
                    // and reading it changes no state.
                    Text(
                        "O SEMAR - Seminário Evangélico Mar Azul informa os seguintes termos de tratamento de dados conforme a Lei Geral de Proteção de Dados (LGPD):",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(" 1. Seus dados coletados são estritamente necessários para a gestão acadêmica, cadastro nos diários digitais e emissão de documentação oficial.")
                    Text(" 2. Seus dados não serão compartilhados com terceiros, bancos de dados comerciais ou redes de marketing.")
                    Text(" 3. Você pode solicitar a qualquer momento a exclusão de registros do sistema através da secretaria de seu polo.")
                    Text("Ao continuar, você autoriza o processamento de seus dados conforme descrito acima.")
                }
            }
        )
    }

    // The top bar passes back and menu taps to the caller's callbacks. The body is one vertically
    // scrolling column that holds the form and the footer.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ficha de Inscrição Integrada", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Voltar")
                    }
                },
                actions = {
                    IconButton(onClick = onMenuClick) {
                        Icon(Icons.Default.Menu, contentDescription = "Menu")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = navyDeep,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The form is capped at 680dp wide and centered, so on wide screens it stays a narrow
            // readable column. The footer below stays outside this cap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 680.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each section header records its y position in the form column into
                // sectionOffsets, under a key such as 'sec_personal'. The form column is the first
                // child of the scrolled column, so that y roughly matches the scroll value that
                // brings the header to the top.
                Text(
                    "1. Dados Pessoais e Foto",
                    style = MaterialTheme.typography.titleLarge,
                    color = navyDeep,
                    modifier = Modifier.onGloballyPositioned {
                        // The offset is rewritten on every layout pass, so it stays current when
                        // content above it grows, for example when an error line appears.
                        sectionOffsets["sec_personal"] = it.positionInParent().y.roundToInt()
                    }
                )
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // A portrait 84×112dp frame, a 3:4 ratio. Its border turns red while a
                            // 'photo' error exists and is gold otherwise.
                            Box(
                                modifier = Modifier
                                    .width(84.dp)
                                    .height(112.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(surfaceVariantLight)
                                    .border(
                                        2.dp,
                                        if (fieldErrors.containsKey("photo")) crimsonRejected else goldPrimary,
                                        RoundedCornerShape(14.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the stored file through Coil's async painter, cropped to
                                // fill the frame. A placeholder icon shows when no photo path is
                                // set.
                                photoPath?.let { path ->
                                    Image(
                                        painter = rememberAsyncImagePainter(File(path)),
                                        contentDescription = "Foto do aluno",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } ?: Icon(
                                    imageVector = Icons.Default.AccountCircle,
                                    contentDescription = "Sem foto",
                                    tint = slateText,
                                    modifier = Modifier.size(48.dp)
                                )
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Asks for the camera permission on every tap. The permission
                                // callback above then creates the file and opens the camera.
                                Button(
                                    onClick = { cameraPermLauncher.launch(Manifest.permission.CAMERA) },
                                    modifier = Modifier.testTag("btn_take_photo"),
                                    colors = ButtonDefaults.buttonColors(containerColor = navyDeep)
                                ) { Text("Tirar Foto Local") }
                                // Opens the system photo picker limited to images. Its result goes
                                // to the gallery callback above.
                                OutlinedButton(
                                    onClick = {
                                        galleryLauncher.launch(
                                            PickVisualMediaRequest(
                                                ActivityResultContracts.PickVisualMedia.ImageOnly
                                            )
                                        )
                                    },
                                    modifier = Modifier.testTag("btn_pick_gallery")
                                ) { Text("Galeria") }
                            }
                        }

                        // The photo has no text field, so its error is shown as a separate line
                        // under the buttons.
                        fieldErrors["photo"]?.let { error ->
                            Text(
                                error,
                                color = crimsonRejected,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.testTag("err_photo")
                            )
                        }

                        // Every text field follows one pattern. It stores the input, clears that
                        // field's error, turns red while the key is present, and shows the message
                        // under the field with a test tag err_<key>.
                        OutlinedTextField(
                            value = fullName,
                            onValueChange = {
                                fullName = it
                                clearFieldError("fullName")
                            },
                            label = { Text("Nome Completo do Aluno (Entidade Teodoro)") },
                            isError = fieldErrors.containsKey("fullName"),
                            supportingText = fieldErrors["fullName"]?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_fullName")) }
                            },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_full_name")
                        )

                        // A submit-time 'cpf' error takes priority. Otherwise a local check flags
                        // a complete 14-character CPF whose check digits fail, and partial input
                        // shows nothing. This local message is not written into fieldErrors, so it
                        // never blocks the summary banner from clearing.
                        val cpfError = fieldErrors["cpf"] ?: if (cpf.length == 14 && !com.example.core.util.BrazilianValidators.isValidCpf(cpf)) {
                            "Digite um CPF válido."
                        } else {
                            null
                        }
                        // Input goes through formatCpf on every change, so the stored value is the
                        // formatter's output, not the raw keystrokes.
                        OutlinedTextField(
                            value = cpf,
                            onValueChange = {
                                cpf = com.example.core.util.BrazilianValidators.formatCpf(it)
                                clearFieldError("cpf")
                            },
                            label = { Text("CPF (Apenas Números)") },
                            isError = cpfError != null,
                            supportingText = cpfError?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_cpf")) }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_cpf")
                        )

                        // Email is stored exactly as typed, with no formatting and no local check
                        // here.
                        OutlinedTextField(
                            value = email,
                            onValueChange = {
                                email = it
                                clearFieldError("email")
                            },
                            label = { Text("E-mail de Contato") },
                            isError = fieldErrors.containsKey("email"),
                            supportingText = fieldErrors["email"]?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_email")) }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_email")
                        )

                        // Phone and birth date share a row at equal weights.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // formatPhone rewrites the input on each keystroke before it is
                            // stored.
                            OutlinedTextField(
                                value = phone,
                                onValueChange = {
                                    phone = com.example.core.util.BrazilianValidators.formatPhone(it)
                                    clearFieldError("phone")
                                },
                                label = { Text("Telefone") },
                                isError = fieldErrors.containsKey("phone"),
                                supportingText = fieldErrors["phone"]?.let { error ->
                                    { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_phone")) }
                                },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("reg_phone")
                            )
                            // formatDateBr rewrites the input on each change, and the placeholder
                            // shows the expected DD/MM/AAAA shape. The value stays a string here.
                            OutlinedTextField(
                                value = birthDate,
                                onValueChange = {
                                    birthDate = com.example.core.util.BrazilianValidators.formatDateBr(it)
                                    clearFieldError("birthDate")
                                },
                                label = { Text("Nascimento") },
                                placeholder = { Text("DD/MM/AAAA") },
                                isError = fieldErrors.containsKey("birthDate"),
                                supportingText = fieldErrors["birthDate"]?.let { error ->
                                    { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_birthDate")) }
                                },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("reg_birth")
                            )
                        }
                    }
                }

                // Same offset recording as the first header, under 'sec_institution'.
                Text(
                    "2. Dados da Instituição Religiosa",
                    style = MaterialTheme.typography.titleLarge,
                    color = navyDeep,
                    modifier = Modifier.onGloballyPositioned {
                        sectionOffsets["sec_institution"] = it.positionInParent().y.roundToInt()
                    }
                )
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Prefilled with the default institution name. Editing clears its error
                        // like the other fields.
                        OutlinedTextField(
                            value = institutionName,
                            onValueChange = {
                                institutionName = it
                                clearFieldError("institutionName")
                            },
                            label = { Text("Nome da Igreja Anexa / Instituição") },
                            isError = fieldErrors.containsKey("institutionName"),
                            supportingText = fieldErrors["institutionName"]?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_institutionName")) }
                            },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_institution")
                        )

                        // The role field is read-only and anchored as not editable, so a value can
                        // only come from the menu. Tapping the anchor toggles the menu open or
                        // closed.
                        ExposedDropdownMenuBox(
                            expanded = roleExpanded,
                            onExpandedChange = { roleExpanded = !roleExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            OutlinedTextField(
                                value = ecclesiasticalRole,
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Cargo ou Função Religiosa") },
                                placeholder = { Text("Selecione sua Função") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = roleExpanded) },
                                isError = fieldErrors.containsKey("ecclesiasticalRole"),
                                supportingText = fieldErrors["ecclesiasticalRole"]?.let { error ->
                                    { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_ecclesiasticalRole")) }
                                },
                                singleLine = true,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                                    .testTag("reg_role")
                            )
                            // Capped at 320dp high, so a long role list scrolls inside the menu.
                            ExposedDropdownMenu(
                                expanded = roleExpanded,
                                onDismissRequest = { roleExpanded = false },
                                modifier = Modifier.heightIn(max = 320.dp)
                            ) {
                                // Options come from EcclesiasticalRoles.OFFICIAL_OPTIONS. Picking
                                // one stores that exact string, closes the menu and clears the
                                // role error.
                                EcclesiasticalRoles.OFFICIAL_OPTIONS.forEach { role ->
                                    DropdownMenuItem(
                                        text = { Text(role) },
                                        onClick = {
                                            ecclesiasticalRole = role
                                            roleExpanded = false
                                            clearFieldError("ecclesiasticalRole")
                                        }
                                    )
                                }
                            }
                        }
                    }
                }

                // Offset recorded under 'sec_address', like the other section headers.
                Text(
                    "3. Endereço Residencial Completo",
                    style = MaterialTheme.typography.titleLarge,
                    color = navyDeep,
                    modifier = Modifier.onGloballyPositioned {
                        sectionOffsets["sec_address"] = it.positionInParent().y.roundToInt()
                    }
                )
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // formatCep masks the input; the placeholder shows the 00000-000 shape.
                        // Typing clears the CEP error but leaves any address already filled by an
                        // earlier lookup.
                        OutlinedTextField(
                            value = cep,
                            onValueChange = {
                                cep = com.example.core.util.BrazilianValidators.formatCep(it)
                                clearFieldError("cep")
                            },
                            label = { Text("CEP (8 Dígitos)") },
                            isError = fieldErrors.containsKey("cep"),
                            supportingText = fieldErrors["cep"]?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_cep")) }
                            },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            placeholder = { Text("Ex: 00000-000") },
                            trailingIcon = {
                                if (isLoadingCep) {
                                    // While a lookup runs, the search icon is replaced by this
                                    // spinner. The icon and its click handler are gone until
                                    // isLoadingCep turns false again.
                                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 1.5.dp)
                                } else {
                                    Icon(
                                        Icons.Default.Search,
                                        contentDescription = "Consultar CEP",
                                        tint = goldPrimary,
                                        modifier = Modifier.clickable {
                                            // An invalid CEP sets the error and returns before any
                                            // coroutine starts. No lookup is made and the loading
                                            // flag is untouched.
                                            if (!com.example.core.util.BrazilianValidators.isValidCep(cep)) {
                                                fieldErrors = fieldErrors + ("cep" to "Digite um CEP válido com 8 dígitos.")
                                                return@clickable
                                            }
                                            // The lookup suspends inside the screen's coroutine
                                            // scope, which is cancelled when the screen leaves the
                                            // composition.
                                            scope.launch {
                                                isLoadingCep = true
                                                // Any earlier CEP error is cleared as the lookup
                                                // starts, so only the new result's message can show.
                                                fieldErrors = fieldErrors - "cep"
                                                val result = onLookupCep(cep)
                                                isLoadingCep = false
                                                // The unlock field is hidden after every completed
                                                // lookup. Only the not-found and
                                                // provider-unavailable branches reopen it, so a
                                                // later success hides it again.
                                                unlockPasswordVisible = false
                                                when (result) {
                                                    is CepLookupResult.Success -> {
                                                        // The details pass through sanitizedForAdmin before
                                                        // they are copied. They overwrite street,
                                                        // neighborhood, city and state. Number and
                                                        // complement are left for the user.
                                                        val details = result.details.sanitizedForAdmin()
                                                        street = details.street
                                                        neighborhood = details.neighborhood
                                                        city = details.city
                                                        stateUf = details.stateUf
                                                        fieldErrors = fieldErrors - "cep"
                                                        if (fieldErrors.isEmpty()) {
                                                            formSummaryError = null
                                                        }
                                                    }
                                                    is CepLookupResult.NotFound -> {
                                                        // NotFound and ProviderUnavailable both show the
                                                        // returned message and reveal the unlock password
                                                        // field. InvalidCep only shows its message.
                                                        fieldErrors = fieldErrors + ("cep" to result.message)
                                                        unlockPasswordVisible = true
                                                    }
                                                    is CepLookupResult.InvalidCep -> {
                                                        fieldErrors = fieldErrors + ("cep" to result.message)
                                                    }
                                                    is CepLookupResult.ProviderUnavailable -> {
                                                        fieldErrors = fieldErrors + ("cep" to result.message)
                                                        unlockPasswordVisible = true
                                                    }
                                                }
                                            }
                                        }
                                    )
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_cep")
                        )

                        // Street stays editable, so it can be typed by hand when a lookup fills
                        // nothing.
                        OutlinedTextField(
                            value = street,
                            onValueChange = {
                                street = it
                                clearFieldError("street")
                            },
                            label = { Text("Logradouro (Automático via CEP)") },
                            isError = fieldErrors.containsKey("street"),
                            supportingText = fieldErrors["street"]?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_street")) }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_street")
                        )

                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Number and complement split a row 30/70.
                            OutlinedTextField(
                                value = number,
                                onValueChange = {
                                    number = it
                                    clearFieldError("number")
                                },
                                label = { Text("Número") },
                                isError = fieldErrors.containsKey("number"),
                                supportingText = fieldErrors["number"]?.let { error ->
                                    { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_number")) }
                                },
                                modifier = Modifier
                                    .weight(0.3f)
                                    .testTag("reg_number")
                            )
                            // Complement is optional and has no error key, so its handler only
                            // stores the input.
                            OutlinedTextField(
                                value = complement,
                                onValueChange = { complement = it },
                                label = { Text("Complemento (opcional)") },
                                modifier = Modifier
                                    .weight(0.7f)
                                    .testTag("reg_complement")
                            )
                        }

                        OutlinedTextField(
                            value = neighborhood,
                            onValueChange = {
                                neighborhood = it
                                clearFieldError("neighborhood")
                            },
                            label = { Text("Bairro") },
                            isError = fieldErrors.containsKey("neighborhood"),
                            supportingText = fieldErrors["neighborhood"]?.let { error ->
                                { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_neighborhood")) }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("reg_neighborhood")
                        )

                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = city,
                                onValueChange = {
                                    city = it
                                    clearFieldError("city")
                                },
                                label = { Text("Cidade") },
                                isError = fieldErrors.containsKey("city"),
                                supportingText = fieldErrors["city"]?.let { error ->
                                    { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_city")) }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("reg_city")
                            )

                            // The UF picker is a fixed 100dp read-only dropdown beside the city
                            // field, so its value can only come from the menu or a CEP lookup.
                            ExposedDropdownMenuBox(
                                expanded = ufExpanded,
                                onExpandedChange = { ufExpanded = !ufExpanded },
                                modifier = Modifier.width(100.dp)
                            ) {
                                OutlinedTextField(
                                    value = stateUf,
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text("UF") },
                                    isError = fieldErrors.containsKey("stateUf"),
                                    supportingText = fieldErrors["stateUf"]?.let { error ->
                                        { Text(error, color = crimsonRejected, modifier = Modifier.testTag("err_stateUf")) }
                                    },
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = ufExpanded) },
                                    modifier = Modifier
                                        .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true)
                                        .fillMaxWidth()
                                        .testTag("reg_state")
                                )
                                ExposedDropdownMenu(
                                    expanded = ufExpanded,
                                    onDismissRequest = { ufExpanded = false }
                                ) {
                                    // All 27 federal unit codes, the 26 states plus DF. They are
                                    // ordered by state name, not by code, which is why AP comes
                                    // before AM. A CEP lookup can set stateUf to any string, and
                                    // the field shows it as is.
                                    val ufs = listOf(
                                        "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
                                    )
                                    ufs.forEach { uf ->
                                        DropdownMenuItem(
                                            text = { Text(uf) },
                                            onClick = {
                                                stateUf = uf
                                                ufExpanded = false
                                                clearFieldError("stateUf")
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        // Appears only after a lookup ended in NotFound or ProviderUnavailable,
                        // and stays until the next lookup completes.
                        if (unlockPasswordVisible) {
                            Spacer(modifier = Modifier.height(6.dp))
                            LgpdAddressPasswordField(
                                value = unlockPassword,
                                onValueChange = { unlockPassword = it }
                            )
                        }
                    }
                }

                // The consent card records its offset under 'sec_lgpd', which is the target of the
                // dialog's confirm scroll. Its border turns red while an 'lgpdAccepted' error
                // exists.
                OutlinedCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned {
                            sectionOffsets["sec_lgpd"] = it.positionInParent().y.roundToInt()
                        },
                    border = if (fieldErrors.containsKey("lgpdAccepted")) BorderStroke(1.5.dp, crimsonRejected) else CardDefaults.outlinedCardBorder()
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Toggling in either direction clears the consent error.
                            Checkbox(
                                checked = lgpdAccepted,
                                onCheckedChange = {
                                    lgpdAccepted = it
                                    clearFieldError("lgpdAccepted")
                                },
                                modifier = Modifier.testTag("reg_lgpd_checkbox")
                            )
                            Text(
                                "Concordo com o tratamento de dados pessoais conforme a LGPD (Lei nº 13.709/2018) para matrícula, armazenamento e emissão de documentos do SEMAR.",
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        fieldErrors["lgpdAccepted"]?.let { error ->
                            Text(
                                error,
                                color = crimsonRejected,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 12.dp).testTag("err_lgpdAccepted")
                            )
                        }
                        // Reopens the same privacy dialog that the CPF effect shows. Confirming it
                        // scrolls back to this card.
                        TextButton(
                            onClick = { showLgpdDialog = true }
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.VerifiedUser, null, tint = goldPrimary, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Política de Privacidade da Diocese")
                            }
                        }
                    }
                }

                // The banner appears whenever formSummaryError is set. It disappears when the
                // error map is emptied through clearFieldError, either photo callback or a
                // successful CEP lookup.
                formSummaryError?.let { summaryError ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("reg_error_summary"),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFFEF2F2),
                        border = BorderStroke(1.dp, crimsonRejected)
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ErrorOutline,
                                contentDescription = "Erro na ficha de inscrição",
                                tint = crimsonRejected
                            )
                            Text(
                                summaryError,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                                color = crimsonRejected
                            )
                        }
                    }
                }

                // All validation, saving and post-save handling live in submitRegistration. This
                // call passes the current values and setter lambdas, so it can write the error
                // map, summary, submitting flag and receipt back into this screen's state. Errors
                // only appear here under the keys the widgets above read. While isSubmitting is
                // true the button is disabled, so a second tap cannot start another save.
                Button(
                    onClick = {
                        submitRegistration(
                            onSubmit = onSubmit,
                            isSubmitting = isSubmitting,
                            setIsSubmitting = { isSubmitting = it },
                            photoPath = photoPath,
                            fullName = fullName,
                            cpf = cpf,
                            email = email,
                            phone = phone,
                            birthDate = birthDate,
                            institutionName = institutionName,
                            ecclesiasticalRole = ecclesiasticalRole,
                            cep = cep,
                            street = street,
                            number = number,
                            complement = complement,
                            neighborhood = neighborhood,
                            city = city,
                            stateUf = stateUf,
                            lgpdAccepted = lgpdAccepted,
                            unlockPassword = unlockPassword,
                            fieldErrors = { fieldErrors = it },
                            formSummaryError = { formSummaryError = it },
                            sectionOffsets = sectionOffsets,
                            scope = scope,
                            scrollState = scrollState,
                            setReceiptStudent = { receiptStudent = it }
                        )
                    },
                    enabled = !isSubmitting,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .testTag("reg_submit_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = navyDeep)
                ) {
                    Icon(Icons.Default.Save, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    // The label switches to the saving text while isSubmitting is true.
                    Text(
                        if (isSubmitting) {
                            "SALVANDO CADASTRO..."
                        } else {
                            "SALVAR CADASTRO E GERAR CÓDIGO"
                        },
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Placed outside the width-capped form column, so it spans the full screen width at
            // the end of the scroll.
            IcbmInstitutionalFooter(
                isCompact = true
            )
        }
    }
}
