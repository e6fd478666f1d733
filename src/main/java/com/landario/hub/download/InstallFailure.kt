package com.landario.hub.download

/**
 * Nhóm lỗi cài đặt, đi kèm message trong InstallVerifyResult.Failure và UpdateResult.InstallFailed.
 */
enum class InstallFailure { NOT_FOUND, LAUNCH_FAILED }
