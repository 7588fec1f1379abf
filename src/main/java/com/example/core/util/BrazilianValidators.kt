/*
 * Stateless helpers that strip Brazilian form input to digits, rebuild display masks for CPF,
 * phone, CEP and dates as the user types, and check each value's length, check digits or calendar
 * range. Every formatter and validator starts from digitsOnly, so punctuation and spaces in the
 * input never matter. Formatters cut the input to the field's maximum digit count and accept
 * partial input, while validators demand the full count. Timestamp formatting and oneYearFrom use
 * the device's default time zone through SimpleDateFormat and Calendar.
 */
package com.example.core.util

import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Validadores e formatadores de dados brasileiros: UF, CPF, telefone, CEP, datas, nome e e-mail.
 */
object BrazilianValidators {

    val brazilianStates = listOf(
        "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", 
        "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
    )

    fun isValidUf(uf: String): Boolean {
        // Trims and upper-cases first, so " sp " matches "SP".
        return brazilianStates.contains(uf.trim().uppercase())
    }

    fun digitsOnly(input: String): String = input.filter { it.isDigit() }

    // --- MÁSCARA CPF (000.000.000-00) ---
    fun formatCpf(input: String): String {
        val cleaned = digitsOnly(input).take(11)
        val builder = StringBuilder()
        // A separator is added only once the digit at index 3, 6 or 9 exists, so "1234" gives
        // "123.4" and eleven digits give "123.456.789-01".
        for (i in cleaned.indices) {
            when {
                i == 3 -> builder.append('.')
                i == 6 -> builder.append('.')
                i == 9 -> builder.append('-')
            }
            builder.append(cleaned[i])
        }
        return builder.toString()
    }

    fun maskCpfPartial(cpf: String): String {
        val d = digitsOnly(cpf)
        // Anything other than exactly eleven digits gets the fully hidden mask; otherwise only the
        // middle six digits show, so 12345678901 gives ***.456.789-**.
        if (d.length != 11) return "***.***.***-**"
        return "***.${d.substring(3, 6)}.${d.substring(6, 9)}-**"
    }

    fun isValidCpf(cpf: String): Boolean {
        val clean = digitsOnly(cpf)
        if (clean.length != 11) return false
        // Repeated-digit numbers pass both check-digit sums, so they are rejected up front.
        if (clean.all { it == clean[0] }) return false // Repetidos (000..., 111...)

        // First check digit: the first nine digits are weighted 10 down to 2, and (sum*10) mod 11,
        // with 10 mapped to 0, must equal the tenth digit.
        val nums = clean.map { it - '0' }
        var sum = 0
        for (i in 0 until 9) {
            sum += nums[i] * (10 - i)
        }
        val rest1 = (sum * 10) % 11
        if ((if (rest1 == 10) 0 else rest1) != nums[9]) return false

        sum = 0
        // The second check digit repeats this with weights 11 down to 2 over the first ten digits,
        // so it includes the first check digit.
        for (i in 0 until 10) {
            sum += nums[i] * (11 - i)
        }
        val rest2 = (sum * 10) % 11
        if ((if (rest2 == 10) 0 else rest2) != nums[10]) return false

        return true
    }

    // --- MÁSCARA NUMÉRICA DO TELEFONE (ddd + número) ---
    fun formatPhone(input: String): String {
        val d = digitsOnly(input).take(11)
        val builder = StringBuilder()
        // With eleven digits, 11987654321 becomes (11) 98765-4321.
        for (i in d.indices) {
            when (i) {
                0 -> builder.append('(')
                2 -> builder.append(") ")
                7 -> builder.append('-')
            }
            builder.append(d[i])
        }
        return builder.toString()
    }

    fun isValidFullName(fullName: String): Boolean {
        val cleaned = fullName.trim().replace(Regex("\\s+"), " ")
        if (cleaned.length !in 5..180) return false
        // Tokens shorter than two characters, such as initials, don't count, so "Ana B" fails and
        // "Ana Lima" passes.
        val tokens = cleaned.split(" ").filter { it.length >= 2 }
        return tokens.size >= 2
    }

    fun isValidPhone(phone: String): Boolean {
        val d = digitsOnly(phone)
        if (d.length !in 10..11) return false// DDD + 8/9 digits
        if (d.all { it == d[0] }) return false
        // The first two digits are the DDD, and values 00 to 10 are rejected.
        val ddd = d.substring(0, 2).toIntOrNull() ?: return false
        if (ddd !in 11..99) return false
        return true
    }

    // --- MÁSCARA CEP ---
    fun formatCep(input: String): String {
        val d = digitsOnly(input).take(8)
        // The hyphen appears only after the sixth digit arrives, so "012345" gives "01234-5".
        return if (d.length > 5) "${d.substring(0, 5)}-${d.substring(5)}" else d
    }

    fun isValidCep(cep: String): Boolean {
        val d = digitsOnly(cep)
        if (d.length != 8) return false
        if (d.all { it == '0' }) return false
        return true
    }

    // --- MÁSCARA DATAS ABSOLUTAS (DD/MM/AAAA) ---
    fun formatDateBr(input: String): String {
        val d = digitsOnly(input).take(8)
        val builder = StringBuilder()
        for (i in d.indices) {
            when (i) {
                2 -> builder.append('/')
                4 -> builder.append('/')
            }
            builder.append(d[i])
        }
        return builder.toString()
    }

    fun isValidBirthDate(dateBr: String): Boolean {
        val clean = dateBr.trim()
        // Separators are ignored, so 01012000 and 01/01/2000 normalize to the same string.
        val d = digitsOnly(clean)
        if (d.length != 8) return false
        val dd = d.substring(0, 2)
        val mm = d.substring(2, 4)
        val yyyy = d.substring(4, 8)
        val normalized = "$dd/$mm/$yyyy"

        // Non-lenient parsing throws on impossible dates such as 31/02/2000 instead of rolling
        // them over.
        val format = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply { isLenient = false }
        return try {
            val parsed = format.parse(normalized)
            if (parsed == null) return false
            val cal = Calendar.getInstance().apply { time = parsed }
            val pYear = cal.get(Calendar.YEAR)
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            pYear in 1915..(currentYear - 10) // Ano entre 1915 e o ano atual menos 10
        } catch (e: Throwable) {
            false
        }
    }

    // --- VALIDAÇÃO DE EMAIL ---
    fun isValidEmail(email: String): Boolean {
        val clean = email.trim()
        // Blank input, or input over 160 characters, fails before the pattern match.
        if (clean.isEmpty() || clean.length > 160) return false
        return android.util.Patterns.EMAIL_ADDRESS.matcher(clean).matches()
    }

    // --- Formatadores comuns ---
    fun formatTimestampBr(millis: Long?): String {
        // Null, zero and negative millis all render as a dash.
        if (millis == null || millis <= 0L) return "—"
        // A new formatter is built on each call, since SimpleDateFormat keeps mutable state.
        val sdf = SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale("pt", "BR"))
        return sdf.format(Date(millis))
    }

    fun formatDateOnlyBr(millis: Long?): String {
        if (millis == null || millis <= 0L) return "—"
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
        return sdf.format(Date(millis))
    }

    fun oneYearFrom(millis: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        // Calendar.add clamps the day, so 29 February plus one year lands on 28 February.
        cal.add(Calendar.YEAR, 1)
        return cal.timeInMillis
    }
}
