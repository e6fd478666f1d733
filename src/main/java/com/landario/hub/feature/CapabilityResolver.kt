package com.landario.hub.feature

/**
 * Kiểm tra device có hỗ trợ feature/capability id không bằng exact match.
 *
 *  - Id có trong tập supported → SUPPORTED.
 *  - Id cùng phần trước version với một entry supported nhưng khác version → INCOMPATIBLE.
 *  - Còn lại → UNSUPPORTED.
 */
object CapabilityResolver {
    // Static capability set.
    private val SUPPORTED: Set<String> = setOf(
        "translate_v1",
        "ocr_v2",
        "tts_v3",
        "module.reader",
        "mvpacks-v1"
    )

    /**
     * Resolves feature availability.
     */
    fun resolveFeature(featureId: String): CapabilityStatus {
        return resolve(featureId)
    }

    /**
     * Resolves status for a given capability ID.
     */
    fun resolveCapability(capabilityId: String): CapabilityStatus {
        return resolve(capabilityId)
    }

    private fun resolve(capabilityId: String): CapabilityStatus {
        // Blank or whitespace-only ids never match, not even by prefix.
        if (capabilityId.isBlank()) return CapabilityStatus.UNSUPPORTED
        return when {
            capabilityId in SUPPORTED -> CapabilityStatus.SUPPORTED
            // Exact match is checked first, so INCOMPATIBLE always means the id differs from every
            // supported entry.
            isMajorVersionMismatch(capabilityId) -> CapabilityStatus.INCOMPATIBLE
            else -> CapabilityStatus.UNSUPPORTED
        }
    }

    /**
     * Trả true khi id có cùng phần trước version segment ("_v" hoặc ".v") như một
     * entry supported, hoặc là prefix của một entry supported theo sau bởi "." hay "_",
     * nhưng bản thân id không nằm trong tập supported.
     */
    private fun isMajorVersionMismatch(capId: String): Boolean {
        val major = extractMajorPart(capId)
        // Ids starting with "_v" or ".v" have an empty major part and stay UNSUPPORTED.
        if (major.isBlank()) return false
        val supportedMajors = SUPPORTED.map { extractMajorPart(it) }
            .filter { it == major }
        val majorKnown = supportedMajors.isNotEmpty() ||
            SUPPORTED.any { it.startsWith("$major.") || it.startsWith("${major}_") }
        return majorKnown && capId !in SUPPORTED
    }

    private fun extractMajorPart(capId: String): String {
        val underscoreIdx = capId.indexOf("_v")
        val dotIdx = capId.indexOf(".v")
        // The earliest separator wins: "ocr_v5" gives "ocr", which matches "ocr_v2", so it is
        // INCOMPATIBLE.
        val sepIdx = when {
            underscoreIdx >= 0 && dotIdx >= 0 -> minOf(underscoreIdx, dotIdx)
            underscoreIdx >= 0 -> underscoreIdx
            dotIdx >= 0 -> dotIdx
            else -> return capId
        }
        return capId.substring(0, sepIdx)
    }
}
