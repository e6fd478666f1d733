/*
 * Converts review blocks to and from flat JSON objects tagged by a "type" string. Deserializing
 * reads the tag, then builds the matching block from the sibling fields, with fallbacks for absent
 * ones. Serializing writes the tag first and then each field of the block's class. Both directions
 * use the same tags and field names, so a block written here reads back with the same values.
 */
package com.landario.hub.data.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson form of [ReviewBlock]: an object whose "type" ("paragraph", "heading", "code", "quote",
 * "image") names the kind, with the fields of the matching class beside it.
 */
object ReviewBlockAdapter : JsonSerializer<ReviewBlock>, JsonDeserializer<ReviewBlock> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ReviewBlock {
        // Any element that is not a JSON object makes asJsonObject throw, which ends the parse.
        val o = json.asJsonObject
        // Gives null both for a missing field and for an explicit JSON null, so the cases below
        // treat the two alike.
        fun str(name: String): String? = o.get(name)?.takeUnless { it.isJsonNull }?.asString
        // Text fields fall back to an empty string and a missing heading level falls back to 1,
        // while attribution and caption stay null. For example, {"type":"heading","text":"Intro"}
        // becomes Heading(1, "Intro"). A missing or unlisted type throws, with "null" in the
        // message when the field is absent.
        return when (val type = str("type")) {
            "paragraph" -> ReviewBlock.Paragraph(str("text").orEmpty())
            "heading" -> ReviewBlock.Heading(o.get("level")?.asInt ?: 1, str("text").orEmpty())
            "code" -> ReviewBlock.Code(str("language").orEmpty(), str("code").orEmpty())
            "quote" -> ReviewBlock.Quote(str("text").orEmpty(), str("attribution"))
            "image" -> ReviewBlock.Image(str("assetId").orEmpty(), str("caption"))
            else -> throw JsonParseException("Unknown review block type: $type")
        }
    }

    override fun serialize(src: ReviewBlock, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            when (src) {
                is ReviewBlock.Paragraph -> { addProperty("type", "paragraph"); addProperty("text", src.text) }
                is ReviewBlock.Heading -> {
                    addProperty("type", "heading"); addProperty("level", src.level); addProperty("text", src.text)
                }
                is ReviewBlock.Code -> {
                    addProperty("type", "code"); addProperty("language", src.language); addProperty("code", src.code)
                }
                is ReviewBlock.Quote -> {
                    // A null attribution, like a null caption below, is written as JSON null,
                    // which str() in deserialize reads back as null.
                    addProperty("type", "quote"); addProperty("text", src.text); addProperty("attribution", src.attribution)
                }
                is ReviewBlock.Image -> {
                    addProperty("type", "image"); addProperty("assetId", src.assetId); addProperty("caption", src.caption)
                }
            }
        }
}
