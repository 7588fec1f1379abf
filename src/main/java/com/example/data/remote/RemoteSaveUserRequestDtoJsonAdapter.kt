/*
 * Converts RemoteSaveUserRequestDto to and from JSON objects with Moshi. fromJson reads each known
 * name through options and records in a bit mask which of password, permissions and login arrived.
 * It then builds the object with the plain constructor, or through a cached, reflectively found
 * defaults constructor when any of those three is absent. email, fullName and role must be
 * present, and a JSON null for any property is rejected. toJson writes all six properties in a
 * fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteSaveUserRequestDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteSaveUserRequestDto>() {
    /**
     * The order here must match the when branches in fromJson: selectName returns 0 for "email"
     * through 5 for "login", and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "fullName", "role",
            "password", "permissions", "login")

    /**
     * One String adapter serves every string property, since none carries qualifier annotations.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "email")

    /**
     * The value type is the boxed java.lang.Boolean because generic type arguments must be object
     * types.
     */
    private val mapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            Boolean::class.javaObjectType), emptySet(), "permissions")

    /**
     * fromJson fills this on its first use. It is volatile so other threads see the cached
     * constructor, and a race only costs a second lookup of the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteSaveUserRequestDto>? = null

    /**
     * Capacity 46 is exactly the length of "GeneratedJsonAdapter(RemoteSaveUserRequestDto)".
     */
    override fun toString(): String = buildString(46) {
            append("GeneratedJsonAdapter(").append("RemoteSaveUserRequestDto").append(')') }

    override fun fromJson(reader: JsonReader): RemoteSaveUserRequestDto {
        var email: String? = null
        var fullName: String? = null
        var role: String? = null
        var password: String? = null
        var permissions: Map<String, Boolean>? = null
        var login: String? = null
        // A cleared bit marks a property with a default value that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        // A repeated name overwrites the earlier value, and its mask bit simply stays cleared.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> email = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("email", "email", reader)
                1 -> fullName = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("fullName", "fullName", reader)
                2 -> role = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("role", "role", reader)
                3 -> {
                    password = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("password", "password", reader)
                    // Bit 3 stands for password, bit 4 for permissions and bit 5 for login; the
                    // required properties never touch the mask.
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    permissions = mapOfStringBooleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("permissions", "permissions", reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    login = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("login", "login", reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 3, 4 and 5 (0x38) of -1 leaves 0xffffffc7, so this matches only when all
        // three defaulted properties were read. The casts below hold because each bit is cleared
        // only after a non-null value is stored.
        if (mask0 == 0xffffffc7.toInt()) {
            // Every property with a default value was present.
            return RemoteSaveUserRequestDto(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                fullName = fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
                role = role ?: throw Util.missingProperty("role", "role", reader),
                password = password as String,
                permissions = permissions as Map<String, Boolean>,
                login = login as String
            )
        }
        // Let the synthetic defaults constructor fill in the missing properties.
        val localConstructor: Constructor<RemoteSaveUserRequestDto> = this.constructorRef
            ?: RemoteSaveUserRequestDto::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, Map::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Set bits in mask0 tell the defaults constructor which parameters take their defaults.
        // With only password sent, mask0 is -1 with bit 3 cleared (0xfffffff7), so permissions and
        // login get defaults and the nulls passed for them are ignored. The trailing null fills
        // the marker parameter.
        return localConstructor.newInstance(
            email ?: throw Util.missingProperty("email", "email", reader),
            fullName ?: throw Util.missingProperty("fullName", "fullName", reader),
            role ?: throw Util.missingProperty("role", "role", reader),
            password,
            permissions,
            login,
            mask0,
            null
        )
    }

    /**
     * Every property is written, password included, in a fixed order regardless of the order it
     * was read in.
     */
    override fun toJson(writer: JsonWriter, value_: RemoteSaveUserRequestDto?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.name("fullName")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("permissions")
        mapOfStringBooleanAdapter.toJson(writer, value_.permissions)
        writer.name("login")
        stringAdapter.toJson(writer, value_.login)
        writer.endObject()
    }
}
