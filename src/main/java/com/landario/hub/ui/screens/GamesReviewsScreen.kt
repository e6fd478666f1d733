/*
 * Shows the public review feed as one scrolling list, with a header, a title search box and kind
 * filter chips above the feed rows. The screen builds its own ReviewRepository and loads the feed
 * through produceState. It hands the result to reviewFeedItems, which turns loading, failure or
 * success into list rows. A retry bumps a counter that restarts the load with a forced refresh.
 * Filter and query live only in composition state, so changing them re-filters the loaded feed
 * without a reload. toReviewItem maps each kept entry for GameReviewRow, taking gameId, else
 * appId, else an empty string as the game id.
 */
package com.landario.hub.ui.screens

import android.app.Application
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.landario.hub.R
import com.landario.hub.data.api.ApiClient
import com.landario.hub.data.api.PublicFeedResponse
import com.landario.hub.data.api.ReviewSummaryDto
import com.landario.hub.data.repository.ReviewRepository
import com.landario.hub.data.repository.ReviewResult
import com.landario.hub.model.ReviewItem
import com.landario.hub.model.TranslationStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.EmptyState
import com.landario.hub.ui.components.ErrorState
import com.landario.hub.ui.components.GameReviewRow
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.viewmodel.SessionStorageHolder

/** Games & Reviews tab: the public review feed, filtered by kind and searched by title. */
@Composable
fun GamesReviewsScreen(
    onReviewClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val application = LocalContext.current.applicationContext as Application
    // Built once when the screen enters composition and kept across recompositions; leaving and
    // re-entering composition builds a new repository.
    val repository = remember {
        ReviewRepository(application, ApiClient.reviewApi, SessionStorageHolder.sessionStorageFor(application))
    }
    var filter by remember { mutableStateOf(ReviewFilter.ALL) }
    var query by remember { mutableStateOf("") }
    // Bumped by retry; null while a load is in flight.
    var reloads by remember { mutableIntStateOf(0) }
    // produceState restarts this block each time reloads changes, and setting value to null first
    // brings the spinner back for every retry. The first load (reloads 0) asks without
    // forceRefresh; after the first retry reloads is 1, so every later load forces a refresh.
    val feed by produceState<ReviewResult<PublicFeedResponse>?>(null, reloads) {
        value = null
        value = repository.getPublicFeed(forceRefresh = reloads > 0)
    }

    // Header, search, chips and feed rows all share this lazy column. For example, with filter
    // REVIEW and query " zelda ", an entry of kind "REVIEW" titled "Zelda Notes" is kept: its kind
    // equals the enum name, and the trimmed "zelda" matches the title ignoring case.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = Spacing.md, top = Spacing.md, end = Spacing.md, bottom = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md)
    ) {
        item {
            Column {
                // The heading semantics let screen readers jump straight to this title.
                Text(
                    text = stringResource(R.string.games_reviews_title),
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.semantics { heading() }
                )
                Text(
                    text = stringResource(R.string.games_reviews_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            }
        }
        item {
            // Each keystroke updates query, which re-runs the title filter on the next
            // recomposition; the feed is not reloaded.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.games_reviews_search_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            // Labels are built in entries order, so chip index i stands for
            // ReviewFilter.entries[i]. That is what lets the current ordinal go in as the
            // selection and a tapped index come back as a filter.
            val labels = ReviewFilter.entries.map { option ->
                stringResource(
                    when (option) {
                        ReviewFilter.ALL -> R.string.filter_all
                        ReviewFilter.REVIEW -> R.string.btn_review
                        ReviewFilter.TRANSLATED -> R.string.label_translated
                    }
                )
            }
            // FilterChips receives the selected index and reports a tapped index, which is mapped
            // back through entries.
            FilterChips(labels, filter.ordinal) { filter = ReviewFilter.entries[it] }
        }

        // The kind filter runs first, then a blank query keeps every entry and any other query
        // matches the title case-insensitively.
        reviewFeedItems(feed, R.string.state_empty_reviews, onRetry = { reloads++ }, onReviewClick = onReviewClick) { entries ->
            entries
                .filter { filter == ReviewFilter.ALL || it.kind == filter.name }
                .filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
        }
    }
}

/**
 * A review feed's rows: a spinner while [feed] loads, its error with retry, [emptyRes] when
 * [select] keeps no entry, otherwise a row a review that opens it.
 */
internal fun LazyListScope.reviewFeedItems(
    feed: ReviewResult<PublicFeedResponse>?,
    @StringRes emptyRes: Int,
    onRetry: () -> Unit,
    onReviewClick: (String) -> Unit,
    select: (List<ReviewSummaryDto>) -> List<ReviewSummaryDto> = { it },
) {
    // A null feed means the load is still running, because the screen resets it to null before
    // each request.
    when (feed) {
        null -> item { LoadingState() }
        is ReviewResult.Failure -> item {
            // Retry is the caller's callback. On this screen it bumps reloads, which restarts the
            // load.
            ErrorState(
                message = stringResource(R.string.label_load_review_error),
                errorId = feed.failure.name,
                onRetry = onRetry
            )
        }
        is ReviewResult.Success -> {
            // select runs on the raw DTO list before mapping, so filters can read DTO fields such
            // as kind. An empty feed and a select that drops every entry both end in the empty
            // state.
            val reviews = select(feed.data.entries).map { it.toReviewItem() }
            if (reviews.isEmpty()) {
                item { EmptyState(stringResource(emptyRes)) }
            } else {
                // Rows are keyed by review id, so ids must be unique in the list, because a lazy
                // list rejects a repeated key. The keys also keep each row tied to its review when
                // filtering changes the list.
                items(reviews, key = { it.id }) { review ->
                    GameReviewRow(review = review, onReviewClick = { onReviewClick(review.id) })
                }
            }
        }
    }
}

/**
 * Maps a feed entry onto the tile model: the feed names no game, so the title stands in for the
 * game name, and a TRANSLATED entry counts as a completed translation.
 */
internal fun ReviewSummaryDto.toReviewItem() = ReviewItem(
    id = id,
    gameId = gameId ?: appId ?: "",
    gameName = title,
    title = title,
    excerpt = excerpt ?: "",
    publishDate = publishedAt ?: "",
    translationStatus = if (kind == ReviewFilter.TRANSLATED.name) TranslationStatus.COMPLETED else TranslationStatus.NOT_STARTED
)
