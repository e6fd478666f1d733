/*
 * Shows one review by id: it obtains a ReviewDetailViewModel keyed to that id, collects its detail
 * state and bookmark flag, and switches on the state to show a spinner, a not-found or error
 * message, or the loaded review. The loaded layout is built by RenderLoadedReview as a lazy list
 * of an actions row, a hero tile, a header, a body card and a game button. Each click goes back
 * out through a callback: share builds a system chooser intent, bookmark goes to the view model's
 * toggleBookmark, and back, game and publisher actions go to the caller. The preview wraps only an
 * empty theme.
 */
package com.landario.hub.ui.screens

import android.app.Application
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.data.api.ReviewDetailResponse
import com.landario.hub.model.ReviewBodyBlock
import com.landario.hub.theme.LandaRioHubTheme
import com.landario.hub.theme.pillShape
import com.landario.hub.theme.surface2
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.ErrorState
import com.landario.hub.ui.components.LoadingState
import com.landario.hub.ui.components.ReviewBody
import com.landario.hub.ui.viewmodel.ReviewDetailState
import com.landario.hub.ui.viewmodel.ReviewDetailViewModel

/**
 * Review detail screen.
 */
@Composable
fun ReviewDetailScreen(
    reviewId: String,
    onBackClick: () -> Unit,
    onGameClick: (String) -> Unit,
    onPublisherActionsClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: ReviewDetailViewModel = viewModel(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
        key = "ReviewDetail_$reviewId",
        factory = ReviewDetailViewModelFactory(
            application = LocalContext.current.applicationContext as Application,
            reviewId = reviewId,
        )
    )
) {
    // Captured during composition because the share lambda runs later in a click handler, where
    // LocalContext.current cannot be read as it is a composition local.
    val localContext = LocalContext.current
    // collectAsState recomposes this screen on each new state emission; the bookmark flag below is
    // collected separately, so toggling it redraws the chips without a new detail state.
    val state by viewModel.state.collectAsState()
    val bookmarked by viewModel.bookmarked.collectAsState()
    // stringResource is composable, so the chooser title is resolved here and then captured by the
    // share lambda rather than looked up at click time.
    val shareTitle = stringResource(R.string.action_share)

    // Binding the state to a local lets the branches smart-cast it; the delegated state property
    // itself cannot be smart-cast to Loaded or Error.
    when (val current = state) {
        is ReviewDetailState.Loading -> {
            // Loading, NotFound and Error all use the same full-size, background-filled, centered
            // box, so only the inner content differs between them.
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                LoadingState()
            }
        }

        is ReviewDetailState.Loaded -> {
            // The review's metadata and its body blocks come from two separate fields of the
            // Loaded state and are passed in separately.
            RenderLoadedReview(
                review = current.review,
                bookmarked = bookmarked,
                onBackClick = onBackClick,
                onGameClick = onGameClick,
                onShareClick = { review ->
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        // Plain text so that any text-accepting app can appear in the chooser.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, review.title)
                        // Adds a game line only when gameId is present, otherwise contributes
                        // nothing to the text.
                        val gameInfo = review.gameId?.let { "\nGame: $it" } ?: ""
                        // joinToString uses the default ", " separator; an empty asset list joins
                        // to an empty string, which triggers the fallback text below.
                        val assets = review.body.assets.joinToString()
                        // For example, title "Foo", gameId "g1" and no assets give "Foo\nGame:
                        // g1\nHub Review"; with assets a and b the last line becomes "a, b".
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "${review.title}$gameInfo\n${if (assets.isNotBlank()) assets else "Hub Review"}"
                        )
                    }
                    localContext.startActivity(Intent.createChooser(shareIntent, shareTitle))
                },
                onBookmarkClick = viewModel::toggleBookmark,
                onPublisherActionsClick = onPublisherActionsClick,
                blocks = current.body.blocks,
                modifier = modifier,
            )
        }

        is ReviewDetailState.NotFound -> {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                ErrorState(stringResource(R.string.error_review_not_found))
            }
        }

        is ReviewDetailState.Error -> {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // With an argument the error resource is formatted with it; without one the
                // resource is read as a plain string. let is inline, so calling stringResource
                // inside it is still valid composable code.
                val message = current.arg?.let { stringResource(current.errorRes, it) }
                    ?: stringResource(current.errorRes)
                ErrorState(message)
            }
        }
    }
}

/**
 * Lays out the loaded review as five lazy items in a fixed order; it holds no state of its own, so
 * the bookmark look depends wholly on the bookmarked flag, and every click is forwarded to a
 * callback.
 */
@Composable
private fun RenderLoadedReview(
    review: ReviewDetailResponse,
    bookmarked: Boolean,
    onBackClick: () -> Unit,
    onGameClick: (String) -> Unit,
    onShareClick: (ReviewDetailResponse) -> Unit,
    onBookmarkClick: () -> Unit,
    onPublisherActionsClick: () -> Unit,
    blocks: List<ReviewBodyBlock>,
    modifier: Modifier = Modifier,
) {
    // Horizontal padding is applied to the list itself while vertical padding is content padding,
    // so items scroll under the top and bottom gap instead of being clipped by it.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Actions row
        item {
            // SpaceBetween pins the back button to the start and the group of action chips to the
            // end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = onBackClick,
                    modifier = Modifier.height(40.dp),
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = surface2,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = stringResource(R.string.nav_back),
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(20.dp)
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = { onShareClick(review) },
                        modifier = Modifier.height(40.dp),
                        shape = pillShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = surface2,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = stringResource(R.string.action_share),
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    // A saved review gets a primary-colored chip; otherwise it uses the same
                    // surface2 color as the neighbouring buttons.
                    val bookmarkChipBg = if (bookmarked) MaterialTheme.colorScheme.primary else surface2
                    // The foreground is paired with the background chosen above so the label keeps
                    // contrast in both bookmark states.
                    val bookmarkChipFg = if (bookmarked) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                    Button(
                        onClick = onBookmarkClick,
                        modifier = Modifier.height(40.dp),
                        shape = pillShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = bookmarkChipBg,
                            contentColor = bookmarkChipFg,
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        // The label text also follows the bookmark flag, switching between the
                        // saved and save strings.
                        Text(
                            text = stringResource(if (bookmarked) R.string.action_saved else R.string.action_save),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // The publisher actions button is shown unconditionally here; whatever it
                    // opens is decided by the caller's callback.
                    IconButton(
                        onClick = onPublisherActionsClick
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = stringResource(R.string.publish_actions_title),
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }

        // Review hero
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface3),
                contentAlignment = Alignment.Center
            ) {
                // take(2) shows at most the first two characters of the title, e.g. "Foo" becomes
                // "Fo"; a one-character title shows whole and an empty title leaves the tile
                // blank.
                Text(
                    text = review.title.take(2),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.displayLarge
                )
            }
        }

        // Review header
        item {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = review.title,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The game label and its trailing spacer appear only together, so a review without
                // a game has no extra gap.
                review.gameId?.let { gameId ->
                    Text(
                        text = stringResource(R.string.review_detail_game_label, gameId),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The author falls back to the raw id when there is no display name, and a role is
                // appended after a middle dot; e.g. id "u7" with role "editor" gives the formatted
                // author string for "u7" followed by " · editor".
                Text(
                    text = stringResource(
                        R.string.review_detail_author,
                        review.author.displayName ?: review.author.id
                    ) + (review.author.role?.let { " · $it" } ?: ""),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // The spacer sits inside the let, so when there is no publish date there is no
                // stray 4dp gap below the author line.
                review.publishedAt?.let { publishedAt ->
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.review_detail_posted_at, publishedAt),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Review body content
        item {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.review_detail_content_label),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // An empty block list shows a placeholder message instead of handing an empty
                    // list to ReviewBody.
                    if (blocks.isEmpty()) {
                        Text(
                            text = stringResource(R.string.review_detail_no_content),
                            color = textSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        ReviewBody(blocks = blocks)
                    }
                }
            }
        }

        // Navigation to game
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The view-game button exists only when gameId is present, and its click passes
                // that id to onGameClick.
                review.gameId?.let { gameId ->
                    Button(
                        onClick = { onGameClick(gameId) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = pillShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Book,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                        // Separates the icon from the label inside the button's row content.
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(text = stringResource(R.string.review_action_view_game))
                    }
                }
            }
        }
    }
}

/**
 * Renders only the theme with no content, because the screen needs a view model and a review id to
 * draw anything.
 */
@Preview(showBackground = true)
@Composable
fun ReviewDetailScreenPreview() {
    LandaRioHubTheme {
    }
}
