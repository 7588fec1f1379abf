/*
 * A function object that passes every call to the wrapped callback unchanged.
 */
package com.example.ui.screens

private class ConcludeActionWrapper(private val registerAction: () -> Unit) : () -> Unit {
    override fun invoke() {
        registerAction()
    }
}
