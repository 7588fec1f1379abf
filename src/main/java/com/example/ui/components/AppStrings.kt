/*
 * Fixed texts of the institutional footer on the login screens: the button's label and the
 * privacy notice of its modal.
 */
package com.example.ui.components

object AppStrings {
    const val FOOTER_BUTTON = "Institucional"
    const val FOOTER_MODAL_PRIVACY =
        "Os dados pessoais informados neste aplicativo são usados apenas para a gestão do curso, " +
            "conforme a Lei Geral de Proteção de Dados (LGPD)."
}
