/*
 * Converts RemoteSessionResponseDto to and from JSON objects using Moshi's streaming reader and
 * writer. fromJson matches each key against a fixed name table and decodes its value with one of
 * three shared primitive adapters. It also records in a bitmask which of the fifteen properties
 * were present. When all fifteen were read, it calls the primary constructor directly. Otherwise
 * it reflectively calls the constructor that takes the mask and fills absent properties with their
 * declared defaults, caching that constructor across calls. toJson always writes all fifteen
 * properties in one fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteSessionResponseDtoJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteSessionResponseDto>() {
    /**
     * The position of each name is the index selectName returns, so it must line up with the
     * matching when branch and with bit 1 shl index in the mask; for example radiusMeters sits at
     * 10 and clears bit 1024. Reordering or inserting a name without shifting both the branches
     * and the bits breaks decoding.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok", "sessionCode", "accessToken", "publicPortalUrl", "webPortalUrl",
        "webPortalEnabled", "registerEnabled", "message", "locationRequired",
        "geoRequired", "radiusMeters", "city", "stateUf", "validationMode",
        "alternativeValidationCode"
    )

    /**
     * Each adapter is reused for every property of its type, so one adapter instance serves all
     * booleans, all strings and the single int.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "ok")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sessionCode")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "radiusMeters")

    /**
     * This is filled lazily on the first decode that lacks a property. Threads racing there may
     * each do the lookup, and whichever write lands last is kept; both lookups find the same
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteSessionResponseDto>? = null

    override fun fromJson(reader: JsonReader): RemoteSessionResponseDto? {
        // The primitive-typed locals start as false or 0 rather than null because they are passed
        // to the reflective constructor even when absent, and a null argument for a primitive
        // parameter would make newInstance throw. For absent properties the mask makes the
        // constructor use the declared defaults instead of these values.
        var ok: Boolean? = false
        var sessionCode: String? = null
        var accessToken: String? = null
        var publicPortalUrl: String? = null
        var webPortalUrl: String? = null
        var webPortalEnabled: Boolean? = false
        var registerEnabled: Boolean? = false
        var message: String? = null
        var locationRequired: Boolean? = false
        var geoRequired: Boolean? = false
        var radiusMeters: Int? = 0
        var city: String? = null
        var stateUf: String? = null
        var validationMode: String? = null
        var alternativeValidationCode: String? = null
        // Each cleared bit marks a property read from JSON; set bits fall back to constructor defaults
        var mask0 = -1
        
        reader.beginObject()
        while (reader.hasNext()) {
            // A JSON null for any known key throws through unexpectedNull even when the property
            // has a default, whereas leaving the key out keeps the default. A repeated key
            // overwrites the earlier value, and its bit simply stays cleared.
            when (reader.selectName(options)) {
                0 -> {
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    sessionCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionCode", "sessionCode", reader)
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken", "accessToken", reader)
                    mask0 = mask0 and (4.inv())
                }
                3 -> {
                    publicPortalUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publicPortalUrl", "publicPortalUrl", reader)
                    mask0 = mask0 and (8.inv())
                }
                4 -> {
                    webPortalUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("webPortalUrl", "webPortalUrl", reader)
                    mask0 = mask0 and (16.inv())
                }
                5 -> {
                    webPortalEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("webPortalEnabled", "webPortalEnabled", reader)
                    mask0 = mask0 and (32.inv())
                }
                6 -> {
                    registerEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("registerEnabled", "registerEnabled", reader)
                    mask0 = mask0 and (64.inv())
                }
                7 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                    mask0 = mask0 and (128.inv())
                }
                8 -> {
                    locationRequired = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("locationRequired", "locationRequired", reader)
                    mask0 = mask0 and (256.inv())
                }
                9 -> {
                    geoRequired = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("geoRequired", "geoRequired", reader)
                    mask0 = mask0 and (512.inv())
                }
                10 -> {
                    radiusMeters = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radiusMeters", "radiusMeters", reader)
                    mask0 = mask0 and (1024.inv())
                }
                11 -> {
                    city = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("city", "city", reader)
                    mask0 = mask0 and (2048.inv())
                }
                12 -> {
                    stateUf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stateUf", "stateUf", reader)
                    mask0 = mask0 and (4096.inv())
                }
                13 -> {
                    validationMode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("validationMode", "validationMode", reader)
                    mask0 = mask0 and (8192.inv())
                }
                14 -> {
                    alternativeValidationCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alternativeValidationCode", "alternativeValidationCode", reader)
                    mask0 = mask0 and (16384.inv())
                }
                -1 -> {
                    // Unknown keys come back as -1 and are discarded, name and value together, so
                    // extra fields in the body do not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -32768 is -1 with its low fifteen bits cleared, meaning every property was read, so the
        // non-null assertions below cannot fail and no reflection is needed. For example, a body
        // with only ok and sessionCode leaves the mask at -4 and takes the reflective path
        // instead.
        if (mask0 == -32768) {
            return RemoteSessionResponseDto(
                ok = ok!!,
                sessionCode = sessionCode!!,
                accessToken = accessToken!!,
                publicPortalUrl = publicPortalUrl!!,
                webPortalUrl = webPortalUrl!!,
                webPortalEnabled = webPortalEnabled!!,
                registerEnabled = registerEnabled!!,
                message = message!!,
                locationRequired = locationRequired!!,
                geoRequired = geoRequired!!,
                radiusMeters = radiusMeters!!,
                city = city!!,
                stateUf = stateUf!!,
                validationMode = validationMode!!,
                alternativeValidationCode = alternativeValidationCode!!
            )
        }

        // The parameter list is the fifteen properties, then an Int carrying the mask, then the
        // marker type that selects the defaults-aware constructor. It must match the data class's
        // property order and types exactly, or getDeclaredConstructor throws
        // NoSuchMethodException.
        val localConstructor = constructorRef ?: RemoteSessionResponseDto::class.java.getDeclaredConstructor(
            Boolean::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Set bits in mask0 tell the constructor which arguments to replace with defaults, and the
        // trailing null fills the marker slot.
        return localConstructor.newInstance(
            ok,
            sessionCode,
            accessToken,
            publicPortalUrl,
            webPortalUrl,
            webPortalEnabled,
            registerEnabled,
            message,
            locationRequired,
            geoRequired,
            radiusMeters,
            city,
            stateUf,
            validationMode,
            alternativeValidationCode,
            mask0,
            null
        )
    }

    /**
     * Every field is written unconditionally, including ones that still hold their default, so a
     * round trip through fromJson always takes the direct-constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteSessionResponseDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("sessionCode")
        stringAdapter.toJson(writer, value_.sessionCode)
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.name("publicPortalUrl")
        stringAdapter.toJson(writer, value_.publicPortalUrl)
        writer.name("webPortalUrl")
        stringAdapter.toJson(writer, value_.webPortalUrl)
        writer.name("webPortalEnabled")
        booleanAdapter.toJson(writer, value_.webPortalEnabled)
        writer.name("registerEnabled")
        booleanAdapter.toJson(writer, value_.registerEnabled)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("locationRequired")
        booleanAdapter.toJson(writer, value_.locationRequired)
        writer.name("geoRequired")
        booleanAdapter.toJson(writer, value_.geoRequired)
        writer.name("radiusMeters")
        intAdapter.toJson(writer, value_.radiusMeters)
        writer.name("city")
        stringAdapter.toJson(writer, value_.city)
        writer.name("stateUf")
        stringAdapter.toJson(writer, value_.stateUf)
        writer.name("validationMode")
        stringAdapter.toJson(writer, value_.validationMode)
        writer.name("alternativeValidationCode")
        stringAdapter.toJson(writer, value_.alternativeValidationCode)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity 46 is exactly the length of the result, 21 characters for the prefix plus
        // 24 for the class name plus 1 for the closing parenthesis.
        return buildString(46) { append("GeneratedJsonAdapter(").append("RemoteSessionResponseDto").append(')') }
    }
}
