/*
 * Helpers behind a student management screen. Action functions either pass a student's id and
 * arguments to callbacks supplied by the caller, or write a student into a MutableState holder
 * that the screen reads to decide which dialog or editor is open. Edit form fields are kept as
 * separate MutableState values. Saving copies the student with the new values, hands the copy on
 * and then clears the editing holder. A scrollable row of filter chips maps fixed status keys to
 * display labels and reports the chosen key.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.local.StudentEntity
import kotlin.text.trim

/**
 * Forwards only the student's id, not the entity, together with the module number.
 */
private fun completeModuleAction(
    onCompleteModule: (Long, Int) -> Unit,
    fresh: StudentEntity,
    num: Int
) {
    onCompleteModule(fresh.id, num)
}

private fun setModuleAccessAction(
    onSetModuleAccess: (Long, Int, Boolean) -> Unit,
    fresh: StudentEntity,
    num: Int,
    it: Boolean
) {
    onSetModuleAccess(fresh.id, num, it)
}

private fun renewValidityAction(
    onRenewValidity: (Long) -> Unit,
    fresh: StudentEntity
) {
    onRenewValidity(fresh.id)
}

/**
 * Only records which student to confirm. Nothing is authorized until authorizeRetakeAction runs,
 * and that function also clears this holder.
 */
private fun confirmExamReleaseAction(
    fresh: StudentEntity,
    confirmingExamReleaseStudent: MutableState<StudentEntity?>
) {
    confirmingExamReleaseStudent.value = fresh
}

/**
 * Clears the selection first, so only the editing holder references the student once the editor
 * opens.
 */
private fun editStudentAction(fresh: StudentEntity, selectedStudent: MutableState<StudentEntity?>, editingStudent: MutableState<StudentEntity?>) {
    selectedStudent.value = null
    editingStudent.value = fresh
}

/**
 * Same order as editing: the selection is cleared, then the student is stored as the one awaiting
 * delete confirmation.
 */
private fun deleteStudentAction(fresh: StudentEntity, selectedStudent: MutableState<StudentEntity?>, deletingStudent: MutableState<StudentEntity?>) {
    selectedStudent.value = null
    deletingStudent.value = fresh
}

private fun getNameValue(name: MutableState<String>) = name.value

private fun setNameValue(name: MutableState<String>, s: String) {
    name.value = s
}

private fun getEmailValue(email: MutableState<String>) = email.value

private fun setEmailValue(email: MutableState<String>, s: String) {
    email.value = s
}

private fun getPhoneValue(phone: MutableState<String>) = phone.value

private fun setPhoneValue(phone: MutableState<String>, s: String) {
    phone.value = s
}

private fun getInstValue(inst: MutableState<String>) = inst.value

private fun setInstValue(inst: MutableState<String>, s: String) {
    inst.value = s
}

private fun getEcRoleValue(ecRole: MutableState<String>) = ecRole.value

private fun setEcRoleValue(ecRole: MutableState<String>, s: String) {
    ecRole.value = s
}

private fun getEcRoleExpandedValue(ecRoleExpanded: MutableState<Boolean>) = ecRoleExpanded.value

private fun setEcRoleExpandedValue(ecRoleExpanded: MutableState<Boolean>, z: Boolean) {
    ecRoleExpanded.value = z
}

/**
 * Picking an option stores it and also collapses the dropdown by setting the expanded flag to
 * false.
 */
private fun ecRoleOptionSelected(
    option: String,
    ecRole: MutableState<String>,
    ecRoleExpanded: MutableState<Boolean>
) {
    ecRole.value = option
    ecRoleExpanded.value = false
}

private fun saveEditStudentAction(
    onEditStudentAdmin: (StudentEntity) -> Unit,
    st: StudentEntity,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    inst: MutableState<String>,
    ecRole: MutableState<String>,
    editingStudent: MutableState<StudentEntity?>,
) {
    // Name, email, institution and role are trimmed, but phone is passed as typed. For example, a
    // name of "  x " becomes "x". copy keeps every other property of st, including its id.
    onEditStudentAdmin(
        st.copy(
            name = getNameValue(name).trim(),
            email = getEmailValue(email).trim(),
            phone = getPhoneValue(phone),
            institution = getInstValue(inst).trim(),
            ecRole = getEcRoleValue(ecRole).trim()
        )
    )
    // Runs after the callback, so the editor closes only once the edited copy has been handed on.
    editingStudent.value = null
}

/**
 * The Boolean in the Pair says whether this is a block or an unblock. Clearing the holder
 * afterwards dismisses the confirmation.
 */
private fun confirmBlockAction(onSetStudentBlocked: (StudentEntity, Boolean) -> Unit, st: StudentEntity, shouldBlock: Boolean, blockingStudentTarget: MutableState<Pair<StudentEntity, Boolean>?>) {
    onSetStudentBlocked(st, shouldBlock)
    blockingStudentTarget.value = null
}

@Composable
private fun blockCancelButton(shouldBlock: Boolean, blockingStudentTarget: MutableState<Pair<StudentEntity, Boolean>?>) {
    // Cancelling clears the target without calling any callback. The test tag changes with
    // shouldBlock, so tests can tell the block and unblock cancel buttons apart.
    TextButton(onClick = { blockingStudentTarget.value = null }, modifier = Modifier.testTag(if (shouldBlock) "btn_cancel_block_student" else "btn_cancel_unblock_student")) { Text("Cancelar") }
}

private fun authorizeRetakeAction(
    onAuthorizeRetake: (Long) -> Unit,
    st: StudentEntity,
    confirmingExamReleaseStudent: MutableState<StudentEntity?>
) {
    // Calls the callback before clearing the confirmation holder.
    onAuthorizeRetake(st.id)
    confirmingExamReleaseStudent.value = null
}

@Composable
private fun ScrollableFilterRow(
    selected: String,
    onSelect: (String) -> Unit
) {
    val options = listOf(
        "TODOS"        to "Todos",
        "EM_FORMACAO"  to "Em Formação",
        "APROVADO"     to "Aprovados",
        "REPROVADO"    to "Reprovados",
        "BLOQUEADO"    to "Bloqueados",
        "EXPIRADO"     to "Expirados"
    )
    // horizontalScroll lets the six chips run past the screen width instead of being squeezed to
    // fit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(Modifier.horizontalScroll(rememberScrollState())),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
        content = {
            for ((value, label) in options) {
                // A chip shows as selected only when its key equals selected exactly, so an
                // unknown value leaves no chip highlighted.
                FilterChip(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    label = { Text(label, style = MaterialTheme.typography.labelSmall) }
                )
            }
        }
    )
}
