package com.galrano.forwarder.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galrano.forwarder.ui.theme.OnSurfaceMuted

/**
 * Line chart of a few counts (one per day) under a title. Each point sits in the middle of an
 * equal column, so labels[i] lines up under data[i].
 */
@Composable
fun SparklineCard(
    title: String,
    subtitle: String,
    data: List<Int>,
    labels: List<String>,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    SurfaceCard(modifier, cornerRadius = 14.dp) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = OnSurfaceMuted)
            Spacer(Modifier.height(12.dp))
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp),
            ) {
                val max = (data.maxOrNull() ?: 0).coerceAtLeast(1)
                val inset = 4.dp.toPx()
                val step = size.width / data.size
                val points = data.mapIndexed { i, v ->
                    Offset(step * (i + 0.5f), inset + (size.height - 2 * inset) * (1f - v.toFloat() / max))
                }
                if (points.size > 1) {
                    val line = Path().apply {
                        moveTo(points[0].x, points[0].y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    val fill = Path().apply {
                        addPath(line)
                        lineTo(points.last().x, size.height)
                        lineTo(points.first().x, size.height)
                        close()
                    }
                    drawPath(fill, Brush.verticalGradient(listOf(accent.copy(alpha = 0.3f), Color.Transparent)))
                    drawPath(
                        line,
                        accent,
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                points.forEach { drawCircle(accent, radius = 3.dp.toPx(), center = it) }
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth()) {
                labels.forEach {
                    Text(
                        it,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        color = OnSurfaceMuted,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
