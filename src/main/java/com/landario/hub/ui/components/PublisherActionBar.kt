package com.landario.hub.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.landario.hub.R
import com.landario.hub.model.ReviewStatus
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.statusSuccess

/**
 * Action bar for publisher workspace actions.
 * Shows/hides actions based on user role and event review status:
 * - Submit: Owner/Editor, only when Draft or Returned
 * - Return: Moderator only, only when Pending
 * - Publish: Moderator only, only when Pending
 *
 * Renders nothing if no action is available for the role and status.
 *
 * @param reviewStatus Current event review status
 * @param userRole Current user role
 * @param onSubmit Called when the submit button is clicked
 * @param onReturn Called when the return button is clicked
 * @param onPublish Called when the publish button is clicked
 * @param modifier Modifier for styling
 */
@Composable
fun PublisherActionBar(
  reviewStatus: ReviewStatus,
  userRole: UserRole,
  onSubmit: () -> Unit,
  onReturn: () -> Unit,
  onPublish: () -> Unit,
  modifier: Modifier = Modifier
) {
  // Determine which actions should be visible based on role and status
  val actions = actionVisibility(userRole, reviewStatus)

  // Don't render bar if no actions are available
  if (!actions.canSubmit && !actions.canReturn && !actions.canPublish) {
    // Returning emits no layout at all, so the caller's modifier adds no padding or empty space
    // when nothing is actionable.
    return
  }

  // At most two buttons ever share this row: Submit alone, or Return with Publish. The role and
  // status conditions for Submit never overlap those of the other two.
  Row(
    modifier = modifier
      .fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    verticalAlignment = Alignment.Top
  ) {
    // Submit - Owner/Editor only, shown when Draft/Returned
    if (actions.canSubmit) {
      // Each shown button gets weight 1f, so they split the row width equally. A lone Submit fills
      // the row, and Return and Publish take half each.
      Button(
        onClick = onSubmit,
        modifier = Modifier.weight(1f)
      ) { Text(stringResource(R.string.label_send_for_review)) }
    }

    // Return - Moderator only, shown only when Pending
    if (actions.canReturn) {
      // The outlined style sets Return apart from Publish, which always appears beside it because
      // both share the same condition.
      OutlinedButton(
        onClick = onReturn,
        modifier = Modifier.weight(1f)
      ) { Text(stringResource(R.string.action_return)) }
    }

    // Publish - Moderator only, shown only when Pending
    if (actions.canPublish) {
      // The success container color keeps Publish distinct from Submit, which uses the default
      // button colors.
      Button(
        onClick = onPublish,
        modifier = Modifier.weight(1f),
        colors = ButtonDefaults.buttonColors(
          containerColor = statusSuccess,
          contentColor = MaterialTheme.colorScheme.onPrimary
        )
      ) { Text(stringResource(R.string.action_publish)) }
    }
  }
}

/**
 * Determines which action buttons should be visible based on role and review status.
 * Visibility rules:
 * - Submit: Owner/Editor only, when Draft or Returned
 * - Return: Moderator only, when Pending
 * - Publish: Moderator only, when Pending
 * - Other roles: No actions available
 */
fun actionVisibility(userRole: UserRole, reviewStatus: ReviewStatus): ActionVisibility =
  ActionVisibility(
    canSubmit = (userRole == UserRole.OWNER || userRole == UserRole.EDITOR) &&
      (reviewStatus == ReviewStatus.DRAFT || reviewStatus == ReviewStatus.RETURNED),
    canReturn = userRole == UserRole.MODERATOR && reviewStatus == ReviewStatus.PENDING,
    canPublish = userRole == UserRole.MODERATOR && reviewStatus == ReviewStatus.PENDING
  )
