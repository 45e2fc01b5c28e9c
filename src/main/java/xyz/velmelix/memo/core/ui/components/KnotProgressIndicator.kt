/*
 * Draws a figure-eight "knot" progress indicator in Compose, in an indeterminate form and a
 * determinate form. Both public overloads build a linear phase that repeats over the period and
 * pass it, with the colours, to a shared canvas. The determinate overload also passes a fill
 * fraction. The canvas builds the knot path and its length measurement once per size. On each
 * frame it draws the track, then either the fill thread or a fading trail behind the bead, and
 * finally the bead itself. Phase and progress are read inside the draw block, so their changes
 * only trigger a redraw.
 */
package xyz.velmelix.memo.core.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.min

/** Цвет бусины-узелка. */
val KnotBeadColor = Color(0xFFFFE07A)

/** Размер узелка. */
private val KnotIndicatorSize = 48.dp

/**
 * Доля длины узелка, которую занимает шлейф бусины в бесконечном режиме, и число шагов,
 * на которые он разбит.
 */
private const val TRAIL_SHARE = 0.25f
/**
 * With a quarter of the length split into 8 steps, each step covers 1/32 of the path, and step
 * alphas run 1, 0.875 … 0.125 from the bead towards the tail.
 */
private const val TRAIL_STEPS = 8

/**
 * Индикатор-узелок (восьмёрка): трек, по траектории которого ходит бусина.
 *
 * Два режима.
 * - Бесконечный — [KnotProgressIndicator] без `progress`: за бусиной тянется шлейф, прозрачность
 *   которого убывает к хвосту.
 * - Определённый — [KnotProgressIndicator] с `progress`: от начала пути рисуется нить длиной с долю
 *   прогресса, а бусина при этом продолжает ходить по всему узелку.
 */
@Composable
fun KnotProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = color.copy(alpha = 0.18f),
    beadColor: Color = KnotBeadColor,
    periodMillis: Int = 1_600,
) {
    // phase.value is only read in the draw lambda, so each animation frame invalidates drawing
    // rather than recomposing this function.
    val phase = rememberKnotPhase(periodMillis)
    KnotCanvas(
        modifier = modifier.semantics {
            // Reports indeterminate range info to accessibility, because there is no progress
            // value in this mode.
            progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
        },
        color = color,
        trackColor = trackColor,
        beadColor = beadColor,
        fillFraction = null,
        beadFraction = { phase.value },
    )
}

/**
 * Determinate overload: progress is a lambda read in both semantics and drawing, and values
 * outside 0..1 are clamped in both places, so 1.3 draws and reports as a full knot.
 */
@Composable
fun KnotProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = color.copy(alpha = 0.18f),
    beadColor: Color = KnotBeadColor,
    periodMillis: Int = 1_600,
) {
    val phase = rememberKnotPhase(periodMillis)
    KnotCanvas(
        modifier = modifier.semantics {
            progressBarRangeInfo = ProgressBarRangeInfo(progress().coerceIn(0f, 1f), 0f..1f)
        },
        color = color,
        trackColor = trackColor,
        beadColor = beadColor,
        // При прогрессе 0 нить не рисуется (пустой отрезок); бусина при этом уже ходит.
        fillFraction = { progress().coerceIn(0f, 1f) },
        beadFraction = { phase.value },
    )
}

/** Фаза бусины 0..1: линейная и циклическая, по длине узелка. */
@Composable
private fun rememberKnotPhase(periodMillis: Int) =
    rememberInfiniteTransition(label = "knot").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = periodMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "knotPhase",
    )

/**
 * Draws the track, fill or trail, and bead, all sized from the canvas; a null fillFraction selects
 * the trail mode.
 */
@Composable
private fun KnotCanvas(
    modifier: Modifier,
    color: Color,
    trackColor: Color,
    beadColor: Color,
    /** Доля длины узелка, залитая «нитью» с начала пути; `null` — бесконечный режим (только шлейф бусины). */
    fillFraction: (() -> Float)?,
    /** Позиция бусины как доля длины узелка; `0..1` — полный обход. */
    beadFraction: () -> Float,
) {
    // Обе доли — лямбды, которые читаются внутри draw-блока; актуальные лямбды отдаём через
    // `rememberUpdatedState`.
    val fill = rememberUpdatedState(fillFraction)
    // The drawWithCache block outlives recompositions, so it reads these State holders to get the
    // newest lambdas without rebuilding the path.
    val bead = rememberUpdatedState(beadFraction)

    // Путь узелка и замер длины зависят только от размера канваса: `drawWithCache` строит их заново
    // лишь при смене размера, а `onDrawBehind` только рисует.
    Spacer(
        modifier.size(KnotIndicatorSize).drawWithCache {
            val c = size.center
            // A viewBox span of 80 fills the shorter side, e.g. on a 120 px canvas u = 1.5, so x =
            // 10 maps to 60 − 40·1.5 = 0 and x = 90 maps to 120.
            val u = min(size.width, size.height) / 80f // единица viewBox 0–100 (узелок влезает в 80×80)
            // Толщина нити и радиус бусины в единицах viewBox.
            val segW = 7f
            // Точка viewBox (центр 50,50) в координатах канваса.
            fun p(x: Float, y: Float) = Offset(c.x + (x - 50f) * u, c.y + (y - 50f) * u)
            // Two loops meet at the centre (50,50): the upper one reaches y = 14 and the lower one
            // y = 86. Start and end coincide, so phase 0 and phase 1 land on the same point.
            val path = Path().apply {
                moveTo(p(50f, 50f).x, p(50f, 50f).y)
                cubicTo(p(70f, 30f).x, p(70f, 30f).y, p(70f, 14f).x, p(70f, 14f).y, p(50f, 14f).x, p(50f, 14f).y)
                cubicTo(p(30f, 14f).x, p(30f, 14f).y, p(30f, 30f).x, p(30f, 30f).y, p(50f, 50f).x, p(50f, 50f).y)
                cubicTo(p(70f, 70f).x, p(70f, 70f).y, p(70f, 86f).x, p(70f, 86f).y, p(50f, 86f).x, p(50f, 86f).y)
                cubicTo(p(30f, 86f).x, p(30f, 86f).y, p(30f, 70f).x, p(30f, 70f).y, p(50f, 50f).x, p(50f, 50f).y)
            }
            // Measures the open path once; length is reused for every fraction-to-distance
            // conversion below.
            val measure = PathMeasure().apply { setPath(path, false) }
            val length = measure.length
            // Трек и нить — со скруглёнными концами; отрезки шлейфа — butt, чтобы соседние шаги
            // стыковались без наложения.
            val trackStroke = Stroke(width = segW * u, cap = StrokeCap.Round)
            val segStroke = Stroke(width = segW * u, cap = StrokeCap.Butt)
            // The bead radius equals the stroke width, so the bead's diameter is twice the
            // thread's thickness.
            val beadRadius = segW * u
            val beadStroke = Stroke(width = 1.6f * u)
            val segmentPath = Path() // переиспользуемый путь для getSegment

            /** Рисует отрезок пути узелка от [from] до [to] способом [stroke]. Отрицательное начало
             *  оборачивается через конец пути: отрезок тогда собирается из хвоста и начала пути. */
            fun DrawScope.drawSegment(from: Float, to: Float, color: Color, stroke: Stroke) {
                // An empty or inverted range draws nothing; for example, progress 0 gives the
                // range 0..0.
                if (to <= from) return
                // If both ends are at or before 0, the whole range is shifted forward by one
                // length, e.g. −4.375..−1.25 on length 100 becomes 95.625..98.75.
                val s = if (to <= 0f) from + length else from
                val e = if (to <= 0f) to + length else to
                segmentPath.reset()
                // A range that straddles 0, e.g. −1.25..1.875, is drawn as the tail 98.75..100
                // plus the head 0..1.875.
                if (s < 0f) {
                    // Both getSegment calls start with moveTo, so the two pieces stay separate
                    // sub-paths with no joining line.
                    measure.getSegment(s + length, length, segmentPath, true); measure.getSegment(0f, e, segmentPath, true)
                } else {
                    measure.getSegment(s, e, segmentPath, true)
                }
                // segmentPath is reset before each use, so only this segment is stroked.
                drawPath(segmentPath, color, style = stroke)
            }

            onDrawBehind {
                // 1) Трек: статичный скелет, тот же путь, что у нити.
                drawPath(path, trackColor, style = trackStroke)

                // Clamping keeps the bead and the trail head within 0..length even if the phase
                // drifts outside 0..1.
                val head = (bead.value() * length).coerceIn(0f, length)
                val fill = fill.value
                if (fill != null) {
                    // 2a) Определённый: нить от начала пути длиной с долю прогресса (fillFraction).
                    drawSegment(0f, (fill() * length).coerceIn(0f, length), color, trackStroke)
                } else {
                    // 2b) Бесконечный: шлейф за бусиной из TRAIL_STEPS отрезков, прозрачность которых
                    //  убывает к хвосту.
                    val trail = length * TRAIL_SHARE
                    // Step i = 0 sits right behind the bead and is fully opaque; later steps lie
                    // further back and fade in equal steps.
                    for (i in 0 until TRAIL_STEPS) {
                        val segEnd = head - trail * i / TRAIL_STEPS
                        val segStart = head - trail * (i + 1) / TRAIL_STEPS
                        val alpha = 1f - i.toFloat() / TRAIL_STEPS
                        drawSegment(segStart, segEnd, color.copy(alpha = color.alpha * alpha), segStroke)
                    }
                }

                // 3) Бусина поверх всего, в её фазе на пути.
                val position = measure.getPosition(if (head >= length) 0f else head)
                // The bead is filled first and then outlined in the thread colour, so the outline
                // stays on top of the fill.
                drawCircle(beadColor, beadRadius, position)
                drawCircle(color, beadRadius, position, style = beadStroke)
            }
        },
    )
}
