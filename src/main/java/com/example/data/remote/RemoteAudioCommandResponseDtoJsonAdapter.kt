/*
 * Converts RemoteAudioCommandResponseDto to and from a JSON object with eight named properties,
 * using Moshi adapters for the Boolean, String, Int and Long values. While reading, each matched
 * name stores its value in a local and clears that property's bit in an Int mask, so the set bits
 * left at the end mark the absent properties. A complete object goes straight to the primary
 * constructor. A partial one goes through a reflected constructor that takes the mask and uses the
 * class defaults for the set bits. Writing always emits all eight properties in the same order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteAudioCommandResponseDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoteAudioCommandResponseDto>() {
    /**
     * The position of each name is the index that selectName returns, and the when branches and
     * mask bits in fromJson follow this order: index 0 maps to bit 0 and index 7 to bit 7.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("ok", "message", "turma", "audioEnabled", "moduleId", "audioId",
            "playbackState", "commandSeq")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "ok")

    /**
     * Each adapter is shared by every property of its type; for example, this one reads and writes
     * message, turma, audioId and playbackState.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "message")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "moduleId")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "commandSeq")

    // Cached synthetic defaults constructor, resolved on first use.
    @Volatile
    private var constructorRef: Constructor<RemoteAudioCommandResponseDto>? = null

    /**
     * Capacity 51 is the exact length of the built text: 21 characters for the prefix, 29 for the
     * class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(51) {
            append("GeneratedJsonAdapter(").append("RemoteAudioCommandResponseDto").append(')')
        }

    override fun fromJson(reader: JsonReader): RemoteAudioCommandResponseDto {
        // A property that is never read keeps its bit set in mask0, and the defaults constructor
        // then uses the class default instead of this starting value.
        var ok_: Boolean? = false
        var message: String? = null
        var turma: String? = null
        var audioEnabled: Boolean? = false
        var moduleId: Int? = 0
        var audioId: String? = null
        var playbackState: String? = null
        var commandSeq: Long? = 0L
        // All 32 bits start set, and only the low eight bits are ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value, and its bit is already clear.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected here rather than treated as absent, so it
                    // throws instead of falling back to the default.
                    ok_ = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("ok", "ok", reader)

                    // This clears bit 0 for ok; each later branch clears the next bit, up to bit 7
                    // (0x80) for commandSeq.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    message = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("message", "message", reader)

                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    turma = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("turma", "turma", reader)

                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    audioEnabled = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("audioEnabled", "audioEnabled", reader)

                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    moduleId = intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("moduleId", "moduleId", reader)

                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    audioId = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("audioId", "audioId", reader)

                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    playbackState = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("playbackState", "playbackState", reader)

                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    commandSeq = longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("commandSeq", "commandSeq", reader)

                    mask0 = mask0 and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()
        // All eight properties were present, so no defaults are needed.
        if (mask0 == 0xffffff00.toInt()) {
            // If every property arrives, bits 0 to 7 are all cleared and mask0 equals 0xffffff00,
            // so none of these non-null assertions can fail.
            return RemoteAudioCommandResponseDto(
                ok_!!,
                message!!,
                turma!!,
                audioEnabled!!,
                moduleId!!,
                audioId!!,
                playbackState!!,
                commandSeq!!
            )
        } else {
            // Example: with only ok and message present, mask0 is 0xfffffffc, so bits 2 to 7 stay
            // set and turma through commandSeq take their defaults. The lookup matches the eight
            // property types plus the Int mask and the marker type, and the result is kept in
            // constructorRef so later partial objects skip the lookup.
            val originalConstructor = this.constructorRef ?: RemoteAudioCommandResponseDto::class.java.getDeclaredConstructor(
                kotlin.Boolean::class.javaPrimitiveType,
                kotlin.String::class.java,
                kotlin.String::class.java,
                kotlin.Boolean::class.javaPrimitiveType,
                kotlin.Int::class.javaPrimitiveType,
                kotlin.String::class.java,
                kotlin.String::class.java,
                kotlin.Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            return originalConstructor.newInstance(
                ok_,
                message,
                turma,
                audioEnabled,
                moduleId,
                audioId,
                playbackState,
                commandSeq,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RemoteAudioCommandResponseDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, including ones that equal their defaults, so reading this
        // output back takes the all-present path.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("message")
        stringAdapter.toJson(writer, value_.message)
        writer.name("turma")
        stringAdapter.toJson(writer, value_.turma)
        writer.name("audioEnabled")
        booleanAdapter.toJson(writer, value_.audioEnabled)
        writer.name("moduleId")
        intAdapter.toJson(writer, value_.moduleId)
        writer.name("audioId")
        stringAdapter.toJson(writer, value_.audioId)
        writer.name("playbackState")
        stringAdapter.toJson(writer, value_.playbackState)
        writer.name("commandSeq")
        longAdapter.toJson(writer, value_.commandSeq)
        writer.endObject()
    }
}
