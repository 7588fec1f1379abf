/*
 * Another version of two parts of StudentsManagementScreen, kept out of the build: the roster row
 * and the body of the details dialog read StudentEntity fields this app does not have
 * (localPhotoUri, isVerifiedForPublicQr, monthlyFeeCents, authorizedModules, examEnabled,
 * approvedCycles, retakeCount, maxRetakeAttempts) and helpers that exist nowhere
 * (ModuleAccessPolicy, RemoteApiService.formatBrazilianCurrency, StudentReportBadgeCard,
 * formatApprovedCycleStamps). The screen in the build draws StudentsManagementElevatedCardContent
 * in the row and StudentCard in the dialog instead.
 */
package com.example.ui.screens

// Roster row (inside the row's Box)
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth().padding(14.dp)
                                ) {
                                    // Avatar / Photo thumb with green online dot
                                    Box(modifier = Modifier.size(50.dp)) {
                                        // This inner circle matches the 50 dp outer box, so the
                                        // live indicator aligned to the outer box's bottom-end
                                        // sits on the photo's edge.
                                        Box(
                                            modifier = Modifier
                                                .size(50.dp)
                                                .clip(CircleShape)
                                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // A null or empty photo URI falls back to the
                                            // placeholder glyph.
                                            if (!student.localPhotoUri.isNullOrEmpty()) {
                                                RemoteImage(
                                                    src = student.localPhotoUri,
                                                    contentDescription = "Celular",
                                                    modifier = Modifier.fillMaxSize(),
                                                    contentScale = ContentScale.Crop
                                                )
                                            } else {
                                                Text("👤", style = MaterialTheme.typography.headlineSmall)
                                            }
                                        }
                                        // The indicator is declared after the photo, so it draws
                                        // on top; its surface-coloured border separates it from
                                        // the image.
                                        if (isLiveNow) {
                                            Box(
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .align(Alignment.BottomEnd)
                                                    .clip(CircleShape)
                                                    .background(Color(0xFF16A34A))
                                                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                                            )
                                        }
                                    }

                                    Spacer(modifier = Modifier.width(12.dp))

                                    // The weighted column shrinks first, so long names ellipsize
                                    // instead of pushing the status badge off the card.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = student.fullName,
                                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        Text(
                                            text = "Data de Nasc.: ${BrazilianValidators.formatBirthDate(student.birthDate)}  •  Matrícula: ${student.studentCode}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        // A null ecclesiasticalRole is displayed as "Aluno"; long
                                        // institution names are cut to one line.
                                        Text(
                                            text = "Instituição: ${student.institutionName}  •  Ministério: ${student.ecclesiasticalRole ?: "Aluno"}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }

                                    // Status Badge: BLOCKED · EXPIRED · VERIFIED — no raw "APROVADO" on roster.
                                    Surface(
                                        shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                                        color = when {
                                            // The precedence is blocked, then expired, then
                                            // isVerifiedForPublicQr, then the fallback. The same
                                            // order is repeated in the label and text-colour whens
                                            // so that all three always agree.
                                            isBlocked -> getCrimsonRejected().copy(alpha = 0.15f)
                                            expired -> getCrimsonRejected().copy(alpha = 0.12f)
                                            student.isVerifiedForPublicQr() -> getEmeraldApproved().copy(alpha = 0.15f)
                                            else -> getNavyDeep().copy(alpha = 0.15f)
                                        },
                                        modifier = Modifier.padding(start = 8.dp)
                                    ) {
                                        // A blocked student that is also expired shows BLOQUEADO,
                                        // because the first matching branch wins.
                                        Text(
                                            text = when {
                                                isBlocked -> "BLOQUEADO"
                                                expired -> "EXPIRADO"
                                                // isVerifiedForPublicQr is consulted only when the
                                                // student is neither blocked nor expired.
                                                student.isVerifiedForPublicQr() -> "STATUS BLOCKCHAIN CONFERIDO"
                                                else -> "FORMAÇÃO CONTÍNUA"
                                            },
                                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black),
                                            color = when {
                                                isBlocked -> getCrimsonRejected()
                                                expired -> getCrimsonRejected()
                                                student.isVerifiedForPublicQr() -> getEmeraldApproved()
                                                else -> getNavyDeep()
                                            },
                                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                            fontSize = 10.sp
                                        )
                                    }
                                }

// Details dialog body (its text slot)
                val selAttempts = attempts.filter { it.studentId == sel.id }.sortedByDescending { a -> a.completedAt.takeIf { timestamp -> timestamp > 0L } ?: a.startedAt }
                val hasFaltasCheck = ModuleAccessPolicy.hasFaltasOrNotas(sel)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // selAttempts holds this student's attempts newest first, using completedAt
                    // when it is above zero and startedAt otherwise; for example, an attempt with
                    // completedAt 0 sorts by its start time. hasFaltasCheck gates the module
                    // controls below.
                    Text("Código Corporativo: ${sel.studentCode}", fontWeight = FontWeight.Bold)
                    // Queries the entity again rather than using selBlocked; both come from sel,
                    // so they give the same result.
                    if (!sel.isStudentBlocked()) {
                        StudentReportBadgeCard(sel)
                    }
                    // The blocked notice takes precedence over the expired one. All personal and
                    // academic details, plus module controls and history, appear only in the final
                    // else, for active students.
                    if (selBlocked) {
                        Text(
                            "STATUS BLOQUEADO: O acesso deste aluno está temporariamente suspenso.",
                            color = getCrimsonRejected(),
                            fontWeight = FontWeight.Black
                        )
                    } else if (selExpired) {
                        Text(
                            "STATUS EXPIRADO: Portal e app bloqueados até regularização documental na secretaria.",
                            color = getCrimsonRejected(),
                            fontWeight = FontWeight.Black
                        )
                    } else {
                        // The fee is stored in cents and is passed to formatBrazilianCurrency
                        // unchanged.
                        Text(
                            text = "Mensalidade ACME: ${RemoteApiService.formatBrazilianCurrency(sel.monthlyFeeCents)}",
                            color = getNavyDeep(),
                            fontWeight = FontWeight.Black
                        )
                        Text("Instituição de Origem: ${sel.institutionName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Cargo Ministerial: ${sel.ecclesiasticalRole ?: "Aluno"}", color = getNavyDeep(), fontWeight = FontWeight.Bold)
                        Text("Email: ${sel.email}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Celular: ${sel.phone}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("CPF: ${BrazilianValidators.formatCpf(sel.cpf)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Data de Nasc.: ${BrazilianValidators.formatBirthDate(sel.birthDate)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // authorizedModules is also the upper bound of the per-module unlock loop
                        // further down.
                        Text("Cotas Liberadas: Ciclo ${sel.studyCycle} (Até o Módulo ${sel.authorizedModules})", fontWeight = FontWeight.Bold)
                        // examEnabled alone selects both the label and its colour.
                        Text(
                            text = "Prova Oficial Habilitada: ${if (sel.examEnabled) "✅ SIM (Ciclo ${sel.studyCycle})" else "⛔ NÃO LIBERADA"}",
                            color = if (sel.examEnabled) getEmeraldApproved() else Color.Gray,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "Aprov. Ciclos: ${formatApprovedCycleStamps(sel.approvedCycles)}",
                            color = getNavyDeep(),
                            fontWeight = FontWeight.Bold
                        )
                        // The shown attempt number is retakeCount + 1. The line turns red once
                        // retakeCount reaches maxRetakeAttempts - 1: with a maximum of 3,
                        // retakeCount 1 shows "Tentativas 2/3" in navy, while retakeCount 2 shows
                        // "3/3" in red.
                        Text(
                            text = "Qtd. de Reapresentações: ${sel.retakeCount} (Tentativas ${sel.retakeCount + 1}/${sel.maxRetakeAttempts})",
                            fontWeight = FontWeight.Black,
                            color = if (sel.retakeCount >= sel.maxRetakeAttempts - 1) getCrimsonRejected() else getNavyDeep()
                        )

                        // Per-module unlock controls (SUPERADMIN only)
                        if (role == "SUPERADMIN" && hasFaltasCheck) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Divider()
                            Spacer(modifier = Modifier.height(4.dp))
                            // Both the module rows and the attempt history sit inside this
                            // condition, so they appear only for SUPERADMIN and only when
                            // ModuleAccessPolicy.hasFaltasOrNotas returns true.
                            Text("Liberação Individual de Módulos Futuros:", fontWeight = FontWeight.ExtraBold)
                            (1..sel.authorizedModules).forEach { moduleNum ->
                                val unlocked = ModuleAccessPolicy.isModuleUnlocked(sel, moduleNum, hasFaltasCheck)
                                // There is one row per module from 1 to authorizedModules; zero or
                                // a negative value makes the range empty, so no rows appear.
                                // unlocked comes from ModuleAccessPolicy.isModuleUnlocked.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp)
                                        .clip(MaterialTheme.shapes.small)
                                        .background(if (unlocked) getEmeraldApproved().copy(alpha = 0.05f) else getCrimsonRejected().copy(alpha = 0.04f))
                                        .padding(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "Módulo $moduleNum: ${if (unlocked) "🔓 Desbloqueado" else "🔒 Couraçado"}",
                                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black),
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Sends the inverse of the displayed state. The dialog keeps
                                    // no module state of its own, so the row changes only when an
                                    // updated students list arrives.
                                    TextButton(
                                        onClick = {
                                            onSetModuleAccess(sel.id, moduleNum, !unlocked)
                                        }
                                    ) {
                                        Text(if (unlocked) "Bloquear" else "Liberar")
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(4.dp))
                            // Case-insensitive, this matches "Falta" or "Faltas", optional
                            // whitespace and a number between word boundaries. The replacement
                            // keeps the number under "Aulas": "faltas 3" becomes "Aulas 3" and
                            // "Faltas12" becomes "Aulas 12".
                            val sanitizedFees = Regex("""(?i)\bFaltas?\s*(\d+)\b""")
                            // At most the five newest attempts are shown, because selAttempts is
                            // already sorted newest first.
                            selAttempts.take(5).forEach { att ->
                                Card(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                    shape = MaterialTheme.shapes.extraSmall,
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (att.isAproved) MaterialTheme.colorScheme.primary.copy(alpha = 0.06f) else getCrimsonRejected().copy(alpha = 0.06f)
                                    )
                                ) {
                                    Column(modifier = Modifier.padding(8.dp)) {
                                        // Locale.US forces a dot decimal separator, so the replace
                                        // reliably turns it into a comma; for example, a score of
                                        // 7.5 formats to "7.50" and then to "7,50".
                                        val safeScore = String.format(Locale.US, "%.2f", att.score.toDouble()).replace(".", ",")
                                        // A null examCycle or retakeAttemptNumber is displayed as
                                        // 1.
                                        Text(
                                            text = "Ciclo ${att.examCycle ?: 1} (Tentativa ${att.retakeAttemptNumber ?: 1}): Nota $safeScore / 10,00 (${if (att.isAproved) "Aprovado" else "Reprovado"})",
                                            fontWeight = FontWeight.Black,
                                            color = if (att.isAproved) MaterialTheme.colorScheme.primary else getCrimsonRejected()
                                        )
                                        // Show detailed expectations + sanitized class attendance
                                        Text(
                                            text = "Padrões: ${att.feedback.replace(sanitizedFees, "Aulas $1")}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Text("Gabarito Correto: ${att.correctCount} | Questões Incorretas: ${att.wrongCount}", style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    } // end else (active student)

                    // Administrative actions
                    if (selExpired && !selBlocked) {
                        // Renewal is offered only to expired students who are not blocked; it
                        // calls onRenewValidity directly, without a confirmation step.
                        TextButton(onClick = { onRenewValidity(sel.id) }) { Text("Renovar Validade") }
                    }
                    // Release is offered only to students who are neither blocked nor expired.
                    // Tapping opens the confirmation dialog with sel and closes this one. The
                    // ordinal comes from nextProfessorReleaseOrdinal.
                    if (!selBlocked && !selExpired) {
                        TextButton(onClick = {
                            confirmingExamReleaseStudent = sel
                            selectedStudent = null
                        }) { Text("Autorizar ${sel.nextProfessorReleaseOrdinal()}ª Tentativa") }
                    }
                    // canEdit gates both editing and the block or unblock action, so a role that
                    // may edit may also block.
                    if (canEdit) {
                        TextButton(onClick = {
                            editingStudent = sel
                            selectedStudent = null
                        }) { Text("Editar Cadastro") }
                        // The pair carries the target and the action worked out from the current
                        // state: a blocked student produces false, meaning unblock.
                        TextButton(onClick = {
                            blockingStudentTarget = sel to !selBlocked
                            selectedStudent = null
                        }) { Text(if (selBlocked) "Desbloquear Aluno" else "Bloquear Aluno") }
                    }
                    // Deletion takes two taps: this button only opens the confirmation dialog.
                    if (canDelete) {
                        TextButton(onClick = {
                            deletingStudent = sel
                            selectedStudent = null
                        }) { Text("Excluir Cadastro") }
                    }
                }
