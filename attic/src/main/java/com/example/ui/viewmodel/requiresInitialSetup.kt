/*
 * Setup is required only when local data is empty and the server answers true; a null answer
 * counts as false.
 */
package com.example.ui.viewmodel

/**
 * Configuração inicial só é exigida quando não há dados locais e o servidor confirma a exigência.
 */
internal fun requiresInitialSetup(localEmpty: Boolean, remoteRequires: Boolean?): Boolean {
    return localEmpty && remoteRequires == true
}
