/*
 * Pins the Brazilian document and contact checks: CPF check digits and length, phone area code and
 * digit count, CEP and e-mail shape, plus the CPF and phone formatters that put the punctuation
 * back.
 */
package com.example.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrazilianValidatorsTest {

    @Test
    fun cpfCheckDigitsDecide() {
        assertTrue(BrazilianValidators.isValidCpf("529.982.247-25"))
        assertFalse(BrazilianValidators.isValidCpf("529.982.247-24"))
        // All-equal digits pass the check-digit arithmetic (for 111111111 both sums leave 10 mod
        // 11, giving 1 and 1), so this case fails only through a separate rule.
        assertFalse(BrazilianValidators.isValidCpf("111.111.111-11"))
        assertFalse(BrazilianValidators.isValidCpf("5299822472"))
        assertEquals("529.982.247-25", BrazilianValidators.formatCpf("52998224725"))
    }

    @Test
    fun phoneNeedsDddAndEightOrNineDigits() {
        assertTrue(BrazilianValidators.isValidPhone("(11) 98765-4321"))
        assertFalse(BrazilianValidators.isValidPhone("(10) 98765-4321"))
        // Nine digits in all: the area code 11 plus only seven.
        assertFalse(BrazilianValidators.isValidPhone("119876543"))
        assertEquals("(11) 98765-4321", BrazilianValidators.formatPhone("11987654321"))
    }

    @Test
    fun cepAndEmail() {
        assertTrue(BrazilianValidators.isValidCep("01310-100"))
        assertFalse(BrazilianValidators.isValidCep("00000-000"))
        assertFalse(BrazilianValidators.isValidCep("0131010"))
        assertTrue(BrazilianValidators.isValidEmail("aluno@exemplo.com.br"))
        assertFalse(BrazilianValidators.isValidEmail("aluno@"))
    }
}
