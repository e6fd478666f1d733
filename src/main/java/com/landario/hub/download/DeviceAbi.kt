package com.landario.hub.download

/**
 * Thiết bị đang chạy ABI nào.
 */
data class DeviceAbi(
    val primaryAbi: String,         // arm64-v8a, armeabi-v7a, x86_64, x86
    val supportedAbis: List<String>,  // tất cả ABI mà thiết bị hỗ trợ
)
