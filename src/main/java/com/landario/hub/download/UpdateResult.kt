package com.landario.hub.download

import android.content.Intent

/**
 * Kết quả của install/update flow.
 *
 * `InstallStarted` chỉ có nghĩa là hub đã handoff vào installer của hệ điều hành;
 * install thực sự có thành công sau đó hay không không nằm trong kết quả này.
 */
sealed class UpdateResult {
    /**
     * Update bị từ chối.
     *
     * @property reason Human-readable mô tả.
     */
    data class Rejected(val reason: String) : UpdateResult()

    /**
     * Install thất bại.
     *
     * Category được giữ cùng với message để UI có thể đưa ra remediation.
     */
    data class InstallFailed(
        val failure: InstallFailure,
        val message: String,
    ) : UpdateResult()

    /**
     * Uninstall-first thất bại trước khi hub có thể tiếp tục install.
     */
    data object UninstallFailed : UpdateResult()

    /**
     * System installer UI đã được launch. Verdict cuối cùng không thuộc kết quả này.
     */
    data class InstallStarted(
        val intent: Intent,
    ) : UpdateResult()

    /**
     * Chờ kết quả quá lâu — coi như thất bại.
     */
    data class Timeout(
        val reason: String,
    ) : UpdateResult()
}
