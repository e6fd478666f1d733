package com.landario.hub.download

/**
 * Nguồn cài đặt của một package, đặt tên như InstallRepository ("HUB", "EXTERNAL", "UNKNOWN").
 */
enum class InstallSource { HUB, EXTERNAL, UNKNOWN }
