package com.landario.hub.feature

import android.os.Build
import com.landario.hub.data.api.ModuleCompatibilityDto

/**
 * Engine kiểm tra OS + runtime ABI tương thích cho module/plugin.
 *
 * Pure function: static check theo (compatibility metadata của module) +
 * runtime state (API level + ABI). Không có side effect, không cần context.
 */
object IncompatibilityChecker {

    /**
     * Ngược lại của [parseOsVersionString] — dùng để reconstruct tên OS
     * trong `reason` message tiếng Việt. Không tìm được tên người-đọc-được thì
     * fallback sang số API thô.
     */
    private fun osVersionToString(sdkInt: Int): String = when (sdkInt) {
        // Keep in step with parseOsVersionString; levels not listed print raw, e.g. 35 becomes
        // "35".
        Build.VERSION_CODES.LOLLIPOP -> "5.0"
        Build.VERSION_CODES.LOLLIPOP_MR1 -> "5.1"
        Build.VERSION_CODES.M -> "6.0"
        Build.VERSION_CODES.N -> "7.0"
        Build.VERSION_CODES.N_MR1 -> "7.1"
        Build.VERSION_CODES.O -> "8.0"
        Build.VERSION_CODES.O_MR1 -> "8.1"
        Build.VERSION_CODES.P -> "9.0"
        Build.VERSION_CODES.Q -> "10.0"
        Build.VERSION_CODES.R -> "11.0"
        Build.VERSION_CODES.S -> "12.0"
        Build.VERSION_CODES.S_V2 -> "12.1"
        Build.VERSION_CODES.TIRAMISU -> "13.0"
        Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "14.0"
        else -> sdkInt.toString()
    }

    /**
     * Tên phiên bản Android → API level (Android 5.0 tới 14.0). Không parse
     * được thì trả về null — caller treat as Compatible.
     */
    private fun parseOsVersionString(version: String): Int? {
        val trimmed = version.trim()
        if (trimmed.isEmpty()) return null
        // Only listed strings map exactly; "8.1.0" is not listed and falls through, where major 8
        // is below 21, giving null so the OS gate passes.
        return when (trimmed) {
            "5.0" -> Build.VERSION_CODES.LOLLIPOP
            "5.1" -> Build.VERSION_CODES.LOLLIPOP_MR1
            "6.0" -> Build.VERSION_CODES.M
            "7.0" -> Build.VERSION_CODES.N
            "7.1", "7.1.0", "7.1.1", "7.1.2" -> Build.VERSION_CODES.N_MR1
            "8.0" -> Build.VERSION_CODES.O
            "8.1" -> Build.VERSION_CODES.O_MR1
            "9.0" -> Build.VERSION_CODES.P
            "10.0" -> Build.VERSION_CODES.Q
            "11.0" -> Build.VERSION_CODES.R
            "12.0" -> Build.VERSION_CODES.S
            "12.1", "12L" -> Build.VERSION_CODES.S_V2
            "13.0" -> Build.VERSION_CODES.TIRAMISU
            "14.0" -> Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            else -> {
                // Version lạ — đọc phần trước dấu '.' như API level thô, vd "30" -> 30
                val major = trimmed.substringBefore('.').toIntOrNull()
                // Chỉ nhận API level trong khoảng đã biết (21..34)
                if (major != null && major in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Worked: "30" and "30.2" give 30; "15.0" gives 15, outside 21..34, so null.
                    major
                } else null
            }
        }
    }

    /**
     * @param dto DTO compatibility của module. `null` nghĩa là không có
     *   thông tin — treat as Compatible (không block feature).
     */
    fun check(dto: ModuleCompatibilityDto?): Incompatibility {
        if (dto == null) return Incompatibility.Compatible

        val runtimeOsApi = Build.VERSION.SDK_INT

        // OS version gate — máy API thấp hơn minOsVersion -> Incompatible.
        // Không parse được (null) -> pass (fail-safe).
        val requiredOsApi = dto.minOsVersion?.let { parseOsVersionString(it) }
        // An equal API passes: "13.0" maps to 33, so a device on 33 is Compatible and one on 32
        // gets "Android 13.0 trở lên".
        if (requiredOsApi != null && requiredOsApi > runtimeOsApi) {
            return Incompatibility.Incompatible(
                reason = "Android ${osVersionToString(requiredOsApi)} trở lên"
            )
        }

        // ABI gate — yêu cầu intersection với Build.SUPPORTED_ABIS trên thiết
        // bị. Intersection empty = fail.
        val requiredAbis = dto.supportedAbis
        // A null or empty supportedAbis skips the ABI gate entirely.
        if (!requiredAbis.isNullOrEmpty()) {
            // Bỏ sentinel "unknown" trước khi so sánh.
            val deviceAbis = Build.SUPPORTED_ABIS?.toSet().orEmpty()
                .filter { it != "unknown" }
                .toSet()
            // One shared ABI is enough, compared ignoring case, so "ARM64-V8A" matches
            // "arm64-v8a".
            val matched = requiredAbis.any { required ->
                deviceAbis.any { device -> required.equals(device, ignoreCase = true) }
            }
            // Thiết bị không báo ABI nào -> giữ giả định Compatible.
            if (!matched && deviceAbis.isNotEmpty()) {
                // The message lists the module's required ABIs, not the device's.
                return Incompatibility.Incompatible(
                    reason = "CPU không hỗ trợ: ${requiredAbis.joinToString(", ")}"
                )
            }
        }

        return Incompatibility.Compatible
    }
}
