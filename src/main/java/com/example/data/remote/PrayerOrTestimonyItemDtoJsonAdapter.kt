/*
 * Converts PrayerOrTestimonyItemDto to and from a JSON object with the keys id, fullName,
 * description, createdAt and createdAtBr. fromJson matches each key by its index in options and
 * decodes it with the shared long or string adapter. Each key it reads clears that key's bit in a
 * mask. When all five keys arrived it calls the plain constructor. Otherwise it calls a cached
 * reflective constructor that takes the mask, so absent fields get their declared defaults. toJson
 * always writes all five keys in one fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// Moshi adapter for PrayerOrTestimonyItemDto.
class PrayerOrTestimonyItemDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PrayerOrTestimonyItemDto>() {
    /**
     * The position of a key here is the index selectName returns. The when branches in fromJson
     * and the mask bit each branch clears (index n clears 1 shl n) both depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "fullName",
        "description",
        "createdAt",
        "createdAtBr",
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType!!,
        emptySet(),
        "id",
    )

    /**
     * One String adapter is shared by fullName, description, createdAt and createdAtBr.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "fullName")

    @Volatile
    private var constructorRef: Constructor<PrayerOrTestimonyItemDto>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("PrayerOrTestimonyItemDto").append(')')
    }

    override fun fromJson(reader: JsonReader): PrayerOrTestimonyItemDto {
        // Starts at 0L rather than null because newInstance must unbox it into a primitive long
        // parameter even when the id key is absent.
        var id: Long? = 0L
        var fullName: String? = null
        var description: String? = null
        var createdAt: String? = null
        var createdAtBr: String? = null

        // Every bit starts set, and each key read clears its own bit, so a bit still set after the
        // loop marks a field the JSON did not contain.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for id throws instead of keeping 0L. The other four keys reject
                    // null the same way.
                    id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    fullName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fullName", "fullName", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    description = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("description", "description", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    createdAt = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    createdAtBr = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("createdAtBr", "createdAtBr", reader)
                    mask0 = mask0 and 16.inv()
                }
                -1 -> {
                    // selectName gives -1 for a key not in options, so that key's name and its
                    // whole value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
                else -> {}
            }
        }
        reader.endObject()

        // -32 has exactly the low five bits clear, meaning every key was read, so no defaults are
        // needed and none of the non-null assertions can fail.
        if (mask0 == -32) {
            return PrayerOrTestimonyItemDto(
                id = id!!,
                fullName = fullName!!,
                description = description!!,
                createdAt = createdAt!!,
                createdAtBr = createdAtBr!!,
            )
        }

        // At least one key was missing. The Kotlin synthetic constructor takes an extra int mask
        // plus a marker and uses the declared default for each parameter whose bit is set.
        // Example: with only id and fullName present, mask0 = -1 and ~1 and ~2 = -4, so bits 4, 8
        // and 16 pick defaults for description, createdAt and createdAtBr.
        var localConstructor = constructorRef
        if (localConstructor == null) {
            @Suppress("UNCHECKED_CAST")
            localConstructor = PrayerOrTestimonyItemDto::class.java.getDeclaredConstructor(
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )!!
            constructorRef = localConstructor
        }
        // The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            id,
            fullName,
            description,
            createdAt,
            createdAtBr,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: PrayerOrTestimonyItemDto?) {
        if (value_ == null) {
            // Only non-null values are accepted here; a null has to be handled by wrapping the
            // adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("fullName")
        stringAdapter.toJson(writer, value_.fullName)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("createdAt")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.name("createdAtBr")
        stringAdapter.toJson(writer, value_.createdAtBr)
        writer.endObject()
    }
}
