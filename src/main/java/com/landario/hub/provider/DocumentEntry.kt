/*
 * Module-internal immutable record pairing a document ID with a name and MIME type.
 */
package com.landario.hub.provider

internal data class DocumentEntry(
    val docId: String,
    val name: String,
    val mime: String,
)
