/*
 * Converts a JSON object into a SyncCertificateDto and back by hand, passing each value to Moshi's
 * built-in String, Int and Long adapters. Reading fills one nullable local per property as names
 * arrive in any order. A JSON null for any property fails at once. An absent property fails only
 * after the object is closed, and only when all eight are present is the constructor called.
 * Writing always emits all eight properties in one fixed order, so output from toJson reads back
 * through fromJson.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Adapter responsible for the serialization of the Kotlin class [SyncCertificateDto] to and
 * from its JSON representation. None of the fields has a default value.
 *
 * The fields of our class are strings, an int and longs, so we get one instance of the
 * Moshi built-in JsonAdapter for each of [String], [Int] and [Long].
 */
class SyncCertificateDtoJsonAdapter(moshi: Moshi) : JsonAdapter<SyncCertificateDto>() {

    /**
     * Here we declare the JSON names that will be used for serialization
     * of each of the properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "studentCode", "maskedCpf", "workloadHours", "authCode",
        "signerName", "completedAt", "issuedAt", "verificationUrl"
    )

    /**
     * Here we keep the different instances of `JsonAdapter` that we are going to use.
     * These are effectively adapters used to serialize each one of the properties.
     *
     * They are provided by Moshi (by calling `moshi.adapter()`).
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "studentCode")
    /**
     * Int::class.javaPrimitiveType is the primitive int class and is never null, so the !! cannot
     * throw. Only workloadHours uses this adapter.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "workloadHours")
    /**
     * This adapter serves both completedAt and issuedAt, just as the single stringAdapter serves
     * all five string properties. The last argument only names a property for Moshi's lookup; it
     * does not tie the adapter to that one field.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "completedAt")

    /**
     * The capacity 40 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 18 for the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String =
        buildString(40) { append("GeneratedJsonAdapter(").append("SyncCertificateDto").append(')') }

    /**
     * This is the most important method for deserialization. This is what converts the
     * JSON data into the [SyncCertificateDto] class, using the [JsonReader].
     */
    override fun fromJson(reader: JsonReader): SyncCertificateDto {
        // Every field requires a mutable backing variable in the adapter. We use nullable types.
        var studentCode: String? = null
        // Each local stays null until its name is read, so null after the loop means the key was
        // absent. A repeated key simply overwrites the earlier value, so the last occurrence wins.
        var maskedCpf: String? = null
        var workloadHours: Int? = null
        var authCode: String? = null
        var signerName: String? = null
        var completedAt: Long? = null
        var issuedAt: Long? = null
        var verificationUrl: String? = null

        // We start by reading a JSON object
        reader.beginObject()

        // we loop while we still have elements in our object
        while (reader.hasNext()) {
            // We use JsonReader.selectName() to return the corresponding index of the property's name
            // that is used for serialization. If the JSON name is not recognised, we just skip it.
            when (reader.selectName(options)) {
                -1 -> {
                    // unknown name, skip it.
                    reader.skipName()
                    // skipName is needed because selectName consumes no name when it returns -1.
                    // skipValue then discards the whole value, including any nested object or
                    // array, so unknown keys never fail the read.
                    reader.skipValue()
                }
                // The indexes 0 to 7 follow the order of the names in options. Reordering that
                // list without reordering these branches would store values in the wrong locals.
                0 -> { // studentCode (String)
                    studentCode = stringAdapter.fromJson(reader)
                    // A key that is present with a JSON null fails here, with the reader's path. A
                    // key that is missing altogether is caught only after endObject, so the two
                    // cases give different errors.
                    if (studentCode == null) throw Util.unexpectedNull("studentCode", "studentCode", reader)
                }
                1 -> { // maskedCpf (String)
                    maskedCpf = stringAdapter.fromJson(reader)
                    if (maskedCpf == null) throw Util.unexpectedNull("maskedCpf", "maskedCpf", reader)
                }
                2 -> { // workloadHours (Int)
                    workloadHours = intAdapter.fromJson(reader)
                    // The local is a boxed Int? so that null can mark "not yet read"; it is
                    // unboxed when passed to the constructor.
                    if (workloadHours == null) throw Util.unexpectedNull("workloadHours", "workloadHours", reader)
                }
                3 -> { // authCode (String)
                    authCode = stringAdapter.fromJson(reader)
                    if (authCode == null) throw Util.unexpectedNull("authCode", "authCode", reader)
                }
                4 -> { // signerName (String)
                    signerName = stringAdapter.fromJson(reader)
                    if (signerName == null) throw Util.unexpectedNull("signerName", "signerName", reader)
                }
                5 -> { // completedAt (Long)
                    completedAt = longAdapter.fromJson(reader)
                    if (completedAt == null) throw Util.unexpectedNull("completedAt", "completedAt", reader)
                }
                6 -> { // issuedAt (Long)
                    issuedAt = longAdapter.fromJson(reader)
                    if (issuedAt == null) throw Util.unexpectedNull("issuedAt", "issuedAt", reader)
                }
                7 -> { // verificationUrl (String)
                    verificationUrl = stringAdapter.fromJson(reader)
                    if (verificationUrl == null) throw Util.unexpectedNull("verificationUrl", "verificationUrl", reader)
                }
            }
        }

        // We end by reading the JSON object
        reader.endObject()

        // Our Kotlin class has no default values, so we can immediately
        // assert whether or not our properties were in the JSON.
        if (studentCode == null) throw Util.missingProperty("studentCode", "studentCode", reader)
        // The checks run in declaration order, so only the first absent property is reported. For
        // example, if maskedCpf and authCode are both missing, the error names maskedCpf.
        if (maskedCpf == null) throw Util.missingProperty("maskedCpf", "maskedCpf", reader)
        if (workloadHours == null) throw Util.missingProperty("workloadHours", "workloadHours", reader)
        if (authCode == null) throw Util.missingProperty("authCode", "authCode", reader)
        if (signerName == null) throw Util.missingProperty("signerName", "signerName", reader)
        if (completedAt == null) throw Util.missingProperty("completedAt", "completedAt", reader)
        if (issuedAt == null) throw Util.missingProperty("issuedAt", "issuedAt", reader)
        if (verificationUrl == null) throw Util.missingProperty("verificationUrl", "verificationUrl", reader)

        // Then we return the new instance which has all its properties
        return SyncCertificateDto(
            studentCode = studentCode,
            maskedCpf = maskedCpf,
            workloadHours = workloadHours,
            authCode = authCode,
            signerName = signerName,
            completedAt = completedAt,
            issuedAt = issuedAt,
            verificationUrl = verificationUrl
        )
    }

    /**
     * This method is the opposite: it will write our Kotlin class into JSON, by using
     * a [JsonWriter].
     */
    override fun toJson(writer: JsonWriter, value_: SyncCertificateDto?) {
        // A null value cannot be written as an object. The message points callers to nullSafe(),
        // which writes JSON null before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // We start by writing the beginning of the JSON object.
        writer.beginObject()

        // We write the JSON property name and then the value.
        writer.name("studentCode")
        // Properties are written in declaration order. fromJson matches keys by name, so it does
        // not depend on this order.
        stringAdapter.toJson(writer, value_.studentCode)

        writer.name("maskedCpf")
        stringAdapter.toJson(writer, value_.maskedCpf)

        writer.name("workloadHours")
        intAdapter.toJson(writer, value_.workloadHours)

        writer.name("authCode")
        stringAdapter.toJson(writer, value_.authCode)

        writer.name("signerName")
        stringAdapter.toJson(writer, value_.signerName)

        writer.name("completedAt")
        longAdapter.toJson(writer, value_.completedAt)

        writer.name("issuedAt")
        longAdapter.toJson(writer, value_.issuedAt)

        writer.name("verificationUrl")
        stringAdapter.toJson(writer, value_.verificationUrl)

        // endObject must pair with beginObject, or the writer is left inside an unfinished object.
        writer.endObject()
    }
}
