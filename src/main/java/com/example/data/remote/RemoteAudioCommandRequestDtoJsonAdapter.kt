/*
 * Converts RemoteAudioCommandRequestDto to and from JSON objects with Moshi. fromJson matches each
 * name against the options table and hands its value to a shared per-type adapter. It records in
 * mask0 which defaulted fields were present, then builds the object either directly or through the
 * cached reflective defaults constructor. toJson writes all nine fields in a fixed order, and the
 * cached constructor is the only mutable state.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RemoteAudioCommandRequestDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RemoteAudioCommandRequestDto>() {
    /**
     * The order here matters: selectName returns the index in this list, which picks the when
     * branch below, and for indices 4 to 8 that index is also the mask bit that gets cleared.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionCode", "command",
        "audioEnabled", "moduleId", "audioId", "relativePath", "positionSeconds",
        "durationSeconds", "volume")

    /**
     * One nullable String adapter serves all five string fields, and since it may return null,
     * each branch checks the result itself.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "sessionCode")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "audioEnabled")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
        "moduleId")

    /**
     * Shared by positionSeconds, durationSeconds and volume.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
        emptySet(), "positionSeconds")

    /**
     * Filled on the first decode that lacks a defaulted field and reused afterwards; volatile so a
     * lookup made on one thread is seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteAudioCommandRequestDto>? = null

    /**
     * Fixed label naming the target type, shown when the adapter is printed.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("RemoteAudioCommandRequestDto").append(')')
    }

    override fun fromJson(reader: JsonReader): RemoteAudioCommandRequestDto {
        var sessionCode: String? = null
        var command: String? = null
        var audioEnabled: Boolean? = null
        var moduleId: Int? = null
        var audioId: String? = null
        var relativePath: String? = null
        // A value left unset here is only used while its mask bit is still set, and then the
        // defaults constructor substitutes the declared default, so volume becomes 1.0, not 0.0.
        var positionSeconds: Double? = 0.0
        var durationSeconds: Double? = 0.0
        var volume: Double? = 0.0
        // All 32 bits start set; bit i, for i from 4 to 8, is cleared when the field at
        // constructor position i is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null fails here with unexpectedNull, while an absent
                    // required key fails later with missingProperty.
                    sessionCode = stringAdapter.fromJson(reader)
                    if (sessionCode == null) throw Util.unexpectedNull("sessionCode", "sessionCode",
                        reader)
                }
                1 -> {
                    command = stringAdapter.fromJson(reader)
                    if (command == null) throw Util.unexpectedNull("command", "command", reader)
                }
                2 -> {
                    audioEnabled = booleanAdapter.fromJson(reader)
                    if (audioEnabled == null) throw Util.unexpectedNull("audioEnabled",
                        "audioEnabled", reader)
                }
                3 -> {
                    moduleId = intAdapter.fromJson(reader)
                    if (moduleId == null) throw Util.unexpectedNull("moduleId", "moduleId",
                        reader)
                }
                4 -> {
                    audioId = stringAdapter.fromJson(reader)
                    if (audioId == null) throw Util.unexpectedNull("audioId", "audioId", reader)
                    // Clears bit 4 (0x10); a repeated key overwrites the value and clears the same
                    // bit again, so the last occurrence wins.
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    relativePath = stringAdapter.fromJson(reader)
                    if (relativePath == null) throw Util.unexpectedNull("relativePath",
                        "relativePath", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    positionSeconds = doubleAdapter.fromJson(reader)
                    if (positionSeconds == null) throw Util.unexpectedNull("positionSeconds",
                        "positionSeconds", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    durationSeconds = doubleAdapter.fromJson(reader)
                    if (durationSeconds == null) throw Util.unexpectedNull("durationSeconds",
                        "durationSeconds", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    volume = doubleAdapter.fromJson(reader)
                    if (volume == null) throw Util.unexpectedNull("volume", "volume", reader)
                    // Clears bit 8 (0x100), the last defaulted field.
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffe0f is -1 with bits 4 to 8 cleared, meaning every defaulted field was present;
        // JSON with only the four required keys plus volume leaves 0xfffffeff and takes the
        // reflective path.
        if (mask0 == 0xfffffe0f.toInt()) {
            // All parameters with defaults are provided, invoke the constructor and ignore
            // DefaultConstructorMarker
            return RemoteAudioCommandRequestDto(
                sessionCode = sessionCode ?: throw Util.missingProperty("sessionCode",
                    "sessionCode", reader),
                command = command ?: throw Util.missingProperty("command", "command", reader),
                audioEnabled = audioEnabled ?: throw Util.missingProperty("audioEnabled",
                    "audioEnabled", reader),
                moduleId = moduleId ?: throw Util.missingProperty("moduleId", "moduleId", reader),
                audioId = audioId!!,
                relativePath = relativePath!!,
                positionSeconds = positionSeconds!!,
                durationSeconds = durationSeconds!!,
                volume = volume!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (lookup cached)
            val localConstructor: Constructor<RemoteAudioCommandRequestDto> =
                this.constructorRef ?: RemoteAudioCommandRequestDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                String::class.java, String::class.java, Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // Arguments follow the declared field order, then mask0 marks which slots take
            // defaults and the final null fills the marker parameter; a missing required field
            // still throws missingProperty first.
            return localConstructor.newInstance(
                sessionCode ?: throw Util.missingProperty("sessionCode", "sessionCode", reader),
                command ?: throw Util.missingProperty("command", "command", reader),
                audioEnabled ?: throw Util.missingProperty("audioEnabled", "audioEnabled",
                    reader),
                moduleId ?: throw Util.missingProperty("moduleId", "moduleId", reader),
                audioId,
                relativePath,
                positionSeconds,
                durationSeconds,
                volume,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RemoteAudioCommandRequestDto?) {
        // Callers that need null written as JSON null must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields equal to their defaults are written too, so the output always holds all nine keys
        // in this order.
        writer.beginObject()
        writer.name("sessionCode")
        stringAdapter.toJson(writer, value_.sessionCode)
        writer.name("command")
        stringAdapter.toJson(writer, value_.command)
        writer.name("audioEnabled")
        booleanAdapter.toJson(writer, value_.audioEnabled)
        writer.name("moduleId")
        intAdapter.toJson(writer, value_.moduleId)
        writer.name("audioId")
        stringAdapter.toJson(writer, value_.audioId)
        writer.name("relativePath")
        stringAdapter.toJson(writer, value_.relativePath)
        writer.name("positionSeconds")
        doubleAdapter.toJson(writer, value_.positionSeconds)
        writer.name("durationSeconds")
        doubleAdapter.toJson(writer, value_.durationSeconds)
        writer.name("volume")
        doubleAdapter.toJson(writer, value_.volume)
        writer.endObject()
    }
}
