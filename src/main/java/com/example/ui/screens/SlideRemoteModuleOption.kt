/*
 * Immutable value describing one slide remote module offered as a selectable button.
 */
package com.example.ui.screens

data class SlideRemoteModuleOption(
    val id: Int,
    val buttonLabel: String,
    val subtitle: String,
    val expectedScreens: Int
)
