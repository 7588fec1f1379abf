/*
 * A function object that forwards every call to the wrapped callback.
 */
package com.example.ui.screens

private class RegisterActionWrapper(private val registerAction: () -> Unit) : () -> Unit {
    override fun invoke() {
        registerAction()
    }
}
