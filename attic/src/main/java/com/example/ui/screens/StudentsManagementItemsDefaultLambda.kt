/*
 * Singleton one-argument function that ignores its input and always returns null.
 */
package com.example.ui.screens

object StudentsManagementItemsDefaultLambda : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
