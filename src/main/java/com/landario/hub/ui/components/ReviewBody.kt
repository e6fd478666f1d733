/*
 * Renders a review's structured body as a vertical column, giving each ReviewBodyBlock subtype its
 * own layout. Paragraphs are plain text, headings are sized by level, lists are bulleted or
 * numbered, and quotes and code sit in boxed panels. Images become fixed-height placeholders.
 * Blocks are drawn in list order with a small gap between them, and the composable holds no state.
 */
package com.landario.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landario.hub.model.ReviewBodyBlock
import com.landario.hub.theme.Spacing
import com.landario.hub.theme.surface3
import com.landario.hub.theme.textSecondary

/** Draws a review's body blocks in order. */
@Composable
fun ReviewBody(blocks: List<ReviewBodyBlock>, modifier: Modifier = Modifier) {
    // Spacing.sm separates top-level blocks only. Lines inside a list, quote or code box sit in
    // their own nested Column and get no gap from it.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        blocks.forEach { block ->
            when (block) {
                is ReviewBodyBlock.Paragraph -> Text(
                    text = block.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // The mapper clamps the level to 1..3, so level 1 gets the largest title style.
                is ReviewBodyBlock.Heading -> Text(
                    text = block.text,
                    style = when (block.level) {
                        // Any level other than 1 or 2 falls to titleSmall, including 0 or negative
                        // values. Bold is then applied on top of whichever style was chosen.
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleSmall
                    }.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurface
                )
                is ReviewBodyBlock.BulletList -> Column {
                    // Ordered lists number from 1 using the item's index, so items ["a", "b"]
                    // become "1. a" and "2. b". Unordered items get a bullet prefix instead.
                    block.items.forEachIndexed { i, item ->
                        Text(
                            text = (if (block.ordered) "${i + 1}. " else "• ") + item,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                is ReviewBodyBlock.Quote -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .background(surface3)
                        .padding(Spacing.sm)
                ) {
                    // Curly quotation marks are added here around the stored text, which is shown
                    // in italics.
                    Text(
                        text = "“${block.text}”",
                        style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The attribution is drawn only when it is non-null, as a smaller secondary
                    // line after an em dash.
                    block.attribution?.let {
                        Text(text = "— $it", style = MaterialTheme.typography.bodySmall, color = textSecondary)
                    }
                }
                is ReviewBodyBlock.Code -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .background(surface3)
                        .padding(Spacing.sm)
                ) {
                    // The optional language name is shown as a small label above the code. The
                    // code itself is drawn in a monospace font without any syntax highlighting.
                    block.language?.let {
                        Text(text = it, style = MaterialTheme.typography.labelSmall, color = textSecondary)
                    }
                    Text(
                        text = block.code,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                // Assets are not downloaded here: a placeholder carries the alt text, with the
                // caption below it.
                is ReviewBodyBlock.Image -> Column {
                    // The fixed 160dp height gives every image the same footprint whatever its
                    // real size. The alt text reaches only accessibility services through
                    // semantics and is never drawn.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .clip(MaterialTheme.shapes.medium)
                            .background(surface3)
                            .semantics { contentDescription = block.alt }
                    )
                    // The caption is drawn only when it is non-null.
                    block.caption?.let {
                        Text(text = it, style = MaterialTheme.typography.bodySmall, color = textSecondary)
                    }
                }
            }
        }
    }
}
