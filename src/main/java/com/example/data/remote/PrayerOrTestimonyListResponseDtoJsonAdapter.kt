/*
 * Converts PrayerOrTestimonyListResponseDto to and from a JSON object. The items array goes to a
 * list adapter for PrayerOrTestimonyItemDto, and fixedMessage goes to an adapter for
 * FixedMessageDto. fromJson reads the object once, decoding each known key with its adapter and
 * clearing that key's bit in a mask. When all six keys appeared it calls the plain constructor.
 * Otherwise a cached reflective constructor receives the mask and fills the missing fields with
 * the defaults declared on the response class. toJson writes all six keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// Moshi adapter for PrayerOrTestimonyListResponseDto.
class PrayerOrTestimonyListResponseDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PrayerOrTestimonyListResponseDto>() {
    /**
     * A key's index here is the value selectName returns for it and the mask bit (1 shl n) that
     * its branch clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ok",
        "type",
        "total",
        "items",
        "fixedMessage",
        "message",
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "ok",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "total")

    /**
     * Built from a parameterized List type, so each array element is decoded by the adapter this
     * Moshi instance supplies for PrayerOrTestimonyItemDto.
     */
    private val listOfPrayerOrTestimonyItemDtoAdapter: JsonAdapter<List<PrayerOrTestimonyItemDto>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, PrayerOrTestimonyItemDto::class.java),
            emptySet(),
            "items",
        )

    /**
     * The only adapter typed as nullable, matching fixedMessage, the only nullable field.
     */
    private val nullableFixedMessageDtoAdapter: JsonAdapter<FixedMessageDto?> =
        moshi.adapter(FixedMessageDto::class.java, emptySet(), "fixedMessage")

    @Volatile
    private var constructorRef: Constructor<PrayerOrTestimonyListResponseDto>? = null

    override fun toString(): String = buildString(54) {
        append("GeneratedJsonAdapter(").append("PrayerOrTestimonyListResponseDto").append(')')
    }

    override fun fromJson(reader: JsonReader): PrayerOrTestimonyListResponseDto {
        // ok and total start as false and 0 rather than null because newInstance must unbox them
        // into primitive parameters even when those keys are absent.
        var ok: Boolean? = false
        var type: String? = null
        var total: Int? = 0
        var items: List<PrayerOrTestimonyItemDto>? = null
        var fixedMessage: FixedMessageDto? = null
        var message: String? = null

        // All bits start set, and each key read clears its bit, so any low bit still set after the
        // loop names a missing field.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    // A JSON null for items throws; an empty array is accepted and gives an empty
                    // list.
                    items = listOfPrayerOrTestimonyItemDtoAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("items", "items", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // There is no null check here. A JSON null is accepted and still clears bit
                    // 16, which yields null, the same value as the declared default.
                    fixedMessage = nullableFixedMessageDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)
                    mask0 = mask0 and 32.inv()
                }
                -1 -> {
                    // Keys not in options give -1; their names and full values are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
                else -> {}
            }
        }
        reader.endObject()

        // -64 has exactly the low six bits clear, so every key was read and the plain constructor
        // can take all values directly.
        if (mask0 == -64) {
            return PrayerOrTestimonyListResponseDto(
                ok = ok!!,
                type = type!!,
                total = total!!,
                items = items!!,
                fixedMessage = fixedMessage,
                message = message!!,
            )
        }

        // Some key was missing, so the synthetic constructor uses defaults for every parameter
        // whose mask bit is set. Example: {"ok":true,"items":[]} leaves mask0 = -1 and ~1 and ~8 =
        // -10. Bits 2, 4, 16 and 32 are still set, so type, total, fixedMessage and message become
        // "", 0, null and "".
        var localConstructor = constructorRef
        if (localConstructor == null) {
            @Suppress("UNCHECKED_CAST")
            localConstructor = PrayerOrTestimonyListResponseDto::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                List::class.java,
                FixedMessageDto::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )!!
            constructorRef = localConstructor
        }
        // The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            ok,
            type,
            total,
            items,
            fixedMessage,
            message,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: PrayerOrTestimonyListResponseDto?) {
        if (value_ == null) {
            // Only non-null values are accepted; nullSafe has to wrap the adapter to handle a
            // null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        writer.name("items")
        listOfPrayerOrTestimonyItemDtoAdapter.toJson(writer, value_.items)
        writer.name("fixedMessage")
        // A null fixedMessage is still handed to its adapter here rather than being left out by
        // this code.
        nullableFixedMessageDtoAdapter.toJson(writer, value_.fixedMessage)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
