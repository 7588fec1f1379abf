/*
 * Handles the student registration form's actions: CEP address autofill, UF selection, submission,
 * LGPD acceptance and closing the receipt. Every action reads and writes Compose MutableState
 * holders through small get/set helpers. They all share a field-error map keyed by field name and
 * a single summary error message. Submission validates locally first and only then calls onSubmit,
 * whose success and failure callbacks reset the submitting flag and either publish the receipt
 * student or show the server's errors.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import com.example.data.local.StudentEntity
import com.example.data.remote.ViaCepResponse
import com.example.data.repository.IcbmRepository
import com.example.data.repository.StudentRegistrationInput
import kotlinx.coroutines.CoroutineScope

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
    photoPathState: MutableState<String>,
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
        photoUrl = getPhotoPath(photoPathState),
        fullName = getFullName(fullNameState),
        cpf = getCpf(cpfState),
        email = getEmail(emailState),
        phoneMobile = getPhone(phoneState),
        birthDate = getBirthDate(birthDateState),
        institutionName = getInstitutionName(institutionNameState),
        ecclesiasticalRole = getEcclesiasticalRole(ecclesiasticalRoleState),
        zipCode = getCep(cepState),
        street = getStreet(streetState),
        number = getNumber(numberState),
        complement = getComplement(complementState),
        neighborhood = getNeighborhood(neighborhoodState),
        city = getCity(cityState),
        stateUf = getStateUf(stateUfState),
        lgpdAccepted = isLgpdAccepted(lgpdAcceptedState),
        unlockPassword = getUnlockPassword(unlockPasswordState)
    )
    // The unlock password is carried in the input but not required locally. If this returns, say,
    // cpf and email entries, both fields are highlighted, the summary is set, the view scrolls,
    // and onSubmit is never called.
    val localErrors = IcbmRepository.validateRegistrationFields(input, requireUnlockPassword = false)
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
