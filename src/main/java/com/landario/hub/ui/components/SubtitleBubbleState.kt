package com.landario.hub.ui.components

import androidx.annotation.StringRes
import com.landario.hub.R

/**
 * User-facing states of the subtitle package for the current episode, each
 * carrying the string resource of its label.
 */
enum class SubtitleBubbleState(@StringRes val labelRes: Int) {
    /**
     * Declaration order is the order values() returns, which sets the preview order. Each label
     * must be a string resource ID.
     */
    DOWNLOAD_AVAILABLE(R.string.subtitle_state_download_available),
    DOWNLOADING(R.string.subtitle_state_downloading),
    UPDATING(R.string.subtitle_state_updating),
    READY_TO_ENABLE(R.string.subtitle_state_ready_to_enable),
    NO_PACKAGE(R.string.subtitle_state_no_package),
    EPISODE_MISSING(R.string.subtitle_state_episode_missing),
    NEEDS_CONNECTION(R.string.subtitle_state_needs_connection),
    AMBIGUOUS_TITLE(R.string.subtitle_state_ambiguous_title),
    NEEDS_VIP(R.string.subtitle_state_needs_vip),
}
