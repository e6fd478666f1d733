/*
 * Shows one review's workflow status and the actions the user's role allows on it.
 * ReviewPublisherViewModel, made per review id by its factory, runs submit, return and publish and
 * exposes a PublisherActionState. The screen draws progress or an error from that state and shows
 * the status reached after a success. It also calls onPublishSuccess after a success.
 * actionVisibility decides whether the return comment field appears. PublisherActionBar, given the
 * same status and role, decides which buttons appear.
 */
package com.landario.hub.ui.screens

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.landario.hub.R
import com.landario.hub.model.ReviewStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.statusError
import com.landario.hub.theme.textSecondary
import com.landario.hub.ui.components.PublisherActionBar
import com.landario.hub.ui.components.UserRole
import com.landario.hub.ui.components.actionVisibility
import com.landario.hub.ui.viewmodel.PublisherActionState
import com.landario.hub.ui.viewmodel.ReviewPublisherViewModel
import com.landario.hub.ui.viewmodel.ReviewPublisherViewModelFactory

/**
 * Publisher actions on one review: submit for the author or editor, return with a comment or
 * publish for a moderator.
 */
@Composable
fun ReviewPublisherScreen(
    reviewId: String,
    reviewStatus: ReviewStatus,
    userRole: UserRole,
    onBackClick: () -> Unit,
    onPublishSuccess: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ReviewPublisherViewModel = viewModel(
        key = "ReviewPublisher_$reviewId",
        factory = ReviewPublisherViewModelFactory(
            application = LocalContext.current.applicationContext as Application,
            reviewId = reviewId,
        )
    )
) {
    // Every state change recomposes the status line, the progress or error block and the action
    // bar.
    val state by viewModel.state.collectAsState()
    // The comment is not cleared after an action; it stays as typed while the screen is composed.
    var comment by remember { mutableStateOf("") }
    // After a successful action the review has the status the action led to.
    val status = (state as? PublisherActionState.Success)?.newStatus ?: reviewStatus

    // Keyed on the state value, so it runs once for each distinct state. A success from submit,
    // return or publish all call onPublishSuccess, not only a publish.
    LaunchedEffect(state) {
        if (state is PublisherActionState.Success) onPublishSuccess()
    }

    // A plain column without scrolling, so its content has to fit the screen height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
    ) {
        // The back button only calls the caller's callback; it does not cancel a running action.
        IconButton(onClick = onBackClick) {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = stringResource(R.string.nav_back))
        }
        Text(
            text = stringResource(R.string.screen_review_publisher_title),
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = stringResource(R.string.screen_review_publisher_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary
        )
        // The status line shows the enum's name directly, inserted into the label string.
        Text(
            text = stringResource(R.string.review_publisher_status_label, status.name),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground
        )

        // The comment is only asked for where a return is possible.
        if (actionVisibility(userRole, status).canReturn) {
            // The field holds the return reason that onReturn sends below.
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it },
                label = { Text(stringResource(R.string.label_return_reason_hint)) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Each running action shows its own progress label. Idle and Success draw nothing here,
        // because success is shown through the updated status.
        when (val current = state) {
            is PublisherActionState.Submitting -> InProgress(R.string.review_publisher_submitting)
            is PublisherActionState.Returning -> InProgress(R.string.review_publisher_returning)
            is PublisherActionState.Publishing -> InProgress(R.string.review_publisher_publishing)
            is PublisherActionState.Error -> {
                // messageRes gives the localized message; the optional detail below adds extra
                // text when the state carries it.
                Text(text = stringResource(current.messageRes), color = statusError)
                // The detail line is drawn only when the detail is non-null.
                current.detail?.let {
                    Text(text = it, style = MaterialTheme.typography.bodySmall, color = textSecondary)
                }
            }
            is PublisherActionState.Idle, is PublisherActionState.Success -> {}
        }

        // The bar gets the same status and role as the comment check. onReturn reads the comment
        // at tap time, so it may send an empty string.
        PublisherActionBar(
            reviewStatus = status,
            userRole = userRole,
            onSubmit = viewModel::submit,
            onReturn = { viewModel.returnReview(comment) },
            onPublish = viewModel::publish
        )
    }
}

/** A progress bar with the running action's label. */
@Composable
private fun InProgress(labelRes: Int) {
    // Shows an indeterminate bar with the label below it, xxs apart.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text(text = stringResource(labelRes), color = textSecondary)
    }
}
