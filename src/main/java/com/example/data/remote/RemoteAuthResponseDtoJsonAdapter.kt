/*
 * Converts between JSON objects and RemoteAuthResponseDto with Moshi, reading and writing the keys
 * ok, message, apiToken, requiresInitialSetup and user. fromJson matches each key by index against
 * options, decodes it with the matching shared sub-adapter and clears one bit of a mask for each
 * key seen. When all five keys appear it calls the primary constructor. Otherwise it passes the
 * mask to the defaults-taking constructor, which is looked up by reflection once and cached in
 * constructorRef. toJson always writes all five keys in the same fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class RemoteAuthResponseDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteAuthResponseDto>() {
    /**
     * Order matters here: selectName returns the position of a key in this list, and the branches
     * 0 to 4 in fromJson depend on that position.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "message", "apiToken",
            "requiresInitialSetup", "user")

    /**
     * One Boolean adapter serves both ok and requiresInitialSetup.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "ok")

    /**
     * Shared by message and apiToken.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "message")

    /**
     * Typed as nullable, and fromJson stores its result without a null check, so an explicit JSON
     * null for user is accepted.
     */
    private val remoteUserDtoAdapter: JsonAdapter<RemoteUserDto?> =
        moshi.adapter(RemoteUserDto::class.java, emptySet(), "user")

    /**
     * Holds the reflective constructor after the first lookup; concurrent first calls may each
     * repeat the lookup, and they get the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteAuthResponseDto>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("RemoteAuthResponseDto").append(')') }

    override fun fromJson(reader: JsonReader): RemoteAuthResponseDto {
        // These starting values are placeholders: any field whose mask bit stays set is replaced
        // by the class default on the reflective path.
        var ok: Boolean? = false
        var message: String? = null
        var apiToken: String? = null
        var requiresInitialSetup: Boolean? = false
        var user: RemoteUserDto? = null
        // A cleared bit marks a field that was read from the JSON.
        var mask0 = -1
        reader.beginObject()
        // A repeated key simply overwrites the value read earlier.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for ok is rejected here rather than falling back to the default;
                    // message, apiToken and requiresInitialSetup behave the same way.
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok",
                        reader)
                    mask0 = mask0 and 1.inv()
                }

                1 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
                        "message", reader)
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    apiToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiToken",
                        "apiToken", reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    requiresInitialSetup = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requiresInitialSetup", "requiresInitialSetup", reader)
                    mask0 = mask0 and 8.inv()
                }

                4 -> {
                    // Bit 4 is cleared even when the value is null, so an explicit null overrides
                    // any default for user.
                    user = remoteUserDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bits 0 to 4 stand for the five fields, and clearing all of them from -1 leaves -32.
        // Reading only ok and message instead leaves -4, with bits 2 to 4 still set. The casts
        // below cannot fail on this path, because each cleared bit means a non-null value was
        // stored.
        if (mask0 == -32) {
            // Every field was present; call the primary constructor directly.
            return RemoteAuthResponseDto(
                ok = ok as Boolean,
                message = message as String,
                apiToken = apiToken as String,
                requiresInitialSetup = requiresInitialSetup as Boolean,
                user = user
            )
        }
        // Some fields were missing; use the synthetic constructor so their defaults apply.
        val localConstructor: Constructor<RemoteAuthResponseDto> = constructorRef
            ?: RemoteAuthResponseDto::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                RemoteUserDto::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // Set bits in the mask tell the constructor which arguments to replace with their
        // defaults, so the placeholders passed in those slots are ignored; the trailing null fills
        // the marker parameter.
        return localConstructor.newInstance(ok, message, apiToken, requiresInitialSetup, user, mask0,
            null)
    }

    override fun toJson(writer: JsonWriter, value: RemoteAuthResponseDto?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All five keys are written whatever their values, in the same order as options.
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("apiToken")
        stringAdapter.toJson(writer, value.apiToken)
        writer.name("requiresInitialSetup")
        booleanAdapter.toJson(writer, value.requiresInitialSetup)
        writer.name("user")
        remoteUserDtoAdapter.toJson(writer, value.user)
        writer.endObject()
    }
}
