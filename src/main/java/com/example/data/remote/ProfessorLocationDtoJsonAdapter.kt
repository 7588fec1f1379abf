/*
 * Converts JSON objects to ProfessorLocationDto and back with Moshi. fromJson reads keys in any
 * order and records in a bitmask which of the thirteen properties appeared. If all appeared, it
 * calls the plain constructor. Otherwise it calls the Kotlin default-arguments constructor, found
 * once by reflection and cached, so absent keys take the data class defaults. toJson writes every
 * property in a fixed order through the three shared value adapters. Apart from the cached
 * constructor, the adapter keeps no state between calls.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ProfessorLocationDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProfessorLocationDto>() {
    /**
     * A name's position in this list is the index selectName returns, and that index picks both
     * the when branch and the mask bit: index n clears bit 2^n. Reordering names means moving both
     * together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("professorEmail", "cep",
        "street", "number", "neighborhood", "city", "stateUf", "latitude", "longitude",
        "radiusMeters", "updatedAt", "validationMode", "sessionCode")

    /**
     * One String adapter serves all ten String properties; the Double and Int adapters below
     * likewise serve both coordinates and the radius.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "professorEmail")

    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "latitude")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "radiusMeters")

    /**
     * Holds the default-arguments constructor, which is looked up on the first partial object.
     * Volatile makes a stored reference visible to other threads, and a concurrent first lookup
     * only repeats the same reflection.
     */
    @Volatile
    private var constructorRef: Constructor<ProfessorLocationDto>? = null
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("ProfessorLocationDto").append(')') }

    /**
     * Reads one JSON object. The reader must be at the object's start, and it is left just past
     * the closing brace.
     */
    override fun fromJson(reader: JsonReader): ProfessorLocationDto {
        var professorEmail: String? = null
        var cep: String? = null
        var street: String? = null
        var number: String? = null
        var neighborhood: String? = null
        var city: String? = null
        var stateUf: String? = null
        var latitude: Double? = 0.0
        var longitude: Double? = 0.0
        var radiusMeters: Int? = 0
        var updatedAt: String? = null
        var validationMode: String? = null
        var sessionCode: String? = null
        // Starts with all 32 bits set. Each property read clears its own bit, so a bit still set
        // afterwards means that key was absent and its default must be used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
         // The index equals the property's position in options, so keys may arrive in any order; a
         // repeated key simply overwrites the earlier value.
         when (reader.selectName(options)) {
            -1 -> {
             // Unknown name, skip it.
                reader.skipName()
                reader.skipValue()
            }
            0 -> {
                // A JSON null here throws a JsonDataException naming the property, even though the
                // key is optional; only an absent key falls back to the default.
                professorEmail = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("professorEmail", "professorEmail", reader)
                // Clears bit 0. For example, -1 and ~1 gives 0xfffffffe, which marks
                // professorEmail as supplied.
                mask0 = mask0 and (1.inv())
            }
            1 -> {
                cep = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cep", "cep", reader)
                mask0 = mask0 and (2.inv())
            }
            2 -> {
                street = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("street", "street", reader)
                mask0 = mask0 and (4.inv())
            }
            3 -> {
                number = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number", reader)
                mask0 = mask0 and (8.inv())
            }
            4 -> {
                neighborhood = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("neighborhood", "neighborhood", reader)
                mask0 = mask0 and (16.inv())
            }
            5 -> {
                city = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("city", "city", reader)
                mask0 = mask0 and (32.inv())
            }
            6 -> {
                stateUf = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stateUf", "stateUf", reader)
                mask0 = mask0 and (64.inv())
            }
            7 -> {
                latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude", "latitude", reader)
                mask0 = mask0 and (128.inv())
            }
            8 -> {
                longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude", "longitude", reader)
                mask0 = mask0 and (256.inv())
            }
            9 -> {
                radiusMeters = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radiusMeters", "radiusMeters", reader)
                mask0 = mask0 and (512.inv())
            }
            10 -> {
                updatedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                mask0 = mask0 and (1024.inv())
            }
            11 -> {
                validationMode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("validationMode", "validationMode", reader)
                mask0 = mask0 and (2048.inv())
            }
            12 -> {
                sessionCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionCode", "sessionCode", reader)
                mask0 = mask0 and (4096.inv())
            }
            else -> Unit
         }
        }
        // Consumes the closing brace so the reader can continue with any JSON that follows.
        reader.endObject()
        // True only when all thirteen low bits were cleared, meaning every key appeared. With only
        // cep and city present, bits 1 and 5 are cleared, mask0 is 0xffffffdd, and decoding takes
        // the defaults path.
        if (mask0 == 0xffffe000.toInt()) {
           // Every branch assigned a non-null value in this case, so the !! casts cannot fail
           // here.
           return ProfessorLocationDto(
                professorEmail = professorEmail!!,
                cep = cep!!,
                street = street!!,
                number = number!!,
                neighborhood = neighborhood!!,
                city = city!!,
                stateUf = stateUf!!,
                latitude = latitude!!,
                longitude = longitude!!,
                radiusMeters = radiusMeters!!,
                updatedAt = updatedAt!!,
                validationMode = validationMode!!,
                sessionCode = sessionCode!!,
            )
        } else {
            // Matches the signature of Kotlin's default-arguments constructor: the thirteen
            // property types, then an Int bitmask, then the DefaultConstructorMarker. The result
            // is cached after the first lookup.
            val localConstructor: Constructor<ProfessorLocationDto> = constructorRef ?:
                ProfessorLocationDto::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, Double::class.javaPrimitiveType,
                        Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    constructorRef = it
                }
            // Properties whose mask bit is still set receive their declared defaults, so the
            // values passed for them are ignored; the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                professorEmail,
                cep,
                street,
                number,
                neighborhood,
                city,
                stateUf,
                latitude ,
                longitude ,
                radiusMeters ,
                updatedAt,
                validationMode,
                sessionCode,
        mask0,
        null
            )
        }
    }

    /**
     * Always writes all thirteen keys in declaration order, including values equal to the
     * defaults, so the output decodes through fromJson's all-present path.
     */
    override fun toJson(writer: JsonWriter, value_: ProfessorLocationDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("professorEmail")
        stringAdapter.toJson(writer, value_.professorEmail)
        writer.name("cep")
        stringAdapter.toJson(writer, value_.cep)
        writer.name("street")
        stringAdapter.toJson(writer, value_.street)
        writer.name("number")
        stringAdapter.toJson(writer, value_.number)
        writer.name("neighborhood")
        stringAdapter.toJson(writer, value_.neighborhood)
        writer.name("city")
        stringAdapter.toJson(writer, value_.city)
        writer.name("stateUf")
        stringAdapter.toJson(writer, value_.stateUf)
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.longitude)
        writer.name("radiusMeters")
        intAdapter.toJson(writer, value_.radiusMeters)
        writer.name("updatedAt")
        stringAdapter.toJson(writer, value_.updatedAt)
        writer.name("validationMode")
        stringAdapter.toJson(writer, value_.validationMode)
        writer.name("sessionCode")
        stringAdapter.toJson(writer, value_.sessionCode)
        writer.endObject()
    }
}
