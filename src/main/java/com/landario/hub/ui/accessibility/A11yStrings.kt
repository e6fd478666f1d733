/*
 * Holds Vietnamese screen-reader descriptions as compile-time constants, grouped by purpose. Most
 * are fixed labels. The card entries are format templates with positional placeholders, to be
 * filled by a formatter such as String.format.
 */
package com.landario.hub.ui.accessibility

/**
 * Centralized content descriptions for accessibility.
 */
object A11yStrings {
    // Navigation
    const val BACK = "Quay lại"
    const val OPEN_DRAWER = "Mở thanh điều hướng"
    const val NAVIGATE_BACK = "Quay lại màn trước"

    // Actions
    const val CANCEL = "Huỷ"
    const val CONFIRM = "Xác nhận"
    const val CLOSE = "Đóng"
    const val DELETE = "Xoá"
    const val SHARE = "Chia sẻ"
    const val EDIT = "Chỉnh sửa"
    const val SEARCH = "Tìm kiếm"
    const val SORT = "Sắp xếp"
    const val FILTER = "Bộ lọc"
    const val REFRESH = "Làm mới"
    const val RETRY = "Thử lại"

    // Card actions
    const val PLAY = "Mở"
    const val DOWNLOAD = "Tải xuống"
    const val INSTALL = "Cài đặt"
    const val UNINSTALL = "Gỡ cài đặt"
    const val UPDATE = "Cập nhật"

    // Cards and items
    const val APP_CARD = "Ứng dụng %1\$s, trạng thái %2\$s"
    const val GAME_CARD = "Game %1\$s, trạng thái %2\$s"
    const val MODULE_CARD = "Module %1\$s phiên bản %2\$s, dung lượng %3\$s"
    /**
     * Placeholder 3 comes before placeholder 2, so callers pass title, rating, author and the text
     * reads title, author, rating; for example, arguments "X", "5", "A" give author A before
     * rating 5.
     */
    const val REVIEW_CARD = "Bài review %1\$s bởi %3\$s, đánh giá %2\$s"

    // Status and indicators
    const val LOADING = "Đang tải"
    const val ERROR_INDICATOR = "Có lỗi"
    const val EMPTY_INDICATOR = "Không có dữ liệu"

    // Toggles and expansions
    const val EXPAND = "Mở rộng"
    const val COLLAPSE = "Thu gọn"
    const val MORE = "Thêm tuỳ chọn"
    const val MENU = "Mở menu"

    // Authentication
    const val LOGIN = "Đăng nhập"
    const val LOGOUT = "Đăng xuất"
    const val REGISTER = "Đăng ký"

    // Media controls
    const val PAUSE = "Tạm dừng"

    // Decorative images
    const val DECORATIVE_IMAGE = ""
}
