/*
 * Draws an animated power control: two tilted elliptical orbits, each carrying one planet, stacked
 * around a round power button, with the whole block pulsing in scale while the state is
 * transitioning. One infinite transition drives three floats. Each recomposition maps the VPN
 * state, kill switch and server availability through buttonColor, glowColor and orbitColor. The
 * drawBehind lambdas and the button background then use those colors. drawOrbit does the per-frame
 * geometry for both orbits and treats the animated angle as the planet's position in radians. The
 * outer box is clickable and calls onClick.
 */
package com.jalroren.vpn.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalroren.vpn.data.VpnState
import com.jalroren.vpn.data.VpnStatus
import com.jalroren.vpn.ui.theme.JalrorenColors

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Две вращающиеся орбиты с планетами и круглая кнопка питания в центре.
 * В переходных состояниях весь блок пульсирует по масштабу.
 *
 * - `diameter` — диаметр внешней орбиты; внутренняя орбита — `diameter * 230 / 280`.
 */
@Composable
fun OrbitalPower(
    state: VpnState,
    killSwitchEnabled: Boolean,
    serverAvailable: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    diameter: Dp = 280.dp,
) {
    val infinite = rememberInfiniteTransition(label = "orbits")
    // One full turn takes 25 s; the angle decreases, so on screen the outer planet moves opposite
    // to the inner one. With Restart it jumps from -2π back to 0, which is the same point, so
    // there is no visible jump.
    val outerAngle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = -2 * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(25_000, easing = LinearEasing), RepeatMode.Restart),
        label = "outerAngle",
    )
    // The inner planet turns about twice as fast, one turn per 12 s.
    val innerAngle by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 2 * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart),
        label = "innerAngle",
    )
    // Reverse means 750 ms out to 1.12 and 750 ms back, a 1.5 s cycle. It keeps running in every
    // state but is only read when transitioning.
    val pulse by infinite.animateFloat(
        initialValue = 1f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(750, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    val transitioning = state.isTransitioning
    val scale = if (transitioning) pulse else 1f
    val connected = state.isConnected

    // secondary picks the outer orbit's color; connected gives outer Amber and inner Green.
    val accentOuter = orbitColor(state, killSwitchEnabled, secondary = true)
    val accentInner = orbitColor(state, killSwitchEnabled, secondary = false)
    // Null means the button gets no halo at all.
    val glow = glowColor(state, killSwitchEnabled)

    Box(
        modifier = modifier
            .size(diameter)
            .scale(scale)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(diameter)
                .drawBehind {
                    // Flattened to half height and tilted by 0.5 rad, about 28.6°.
                    drawOrbit(
                        scope = this,
                        angle = outerAngle,
                        orbitColor = accentOuter,
                        planetColor = accentOuter,
                        showGlow = connected,
                        squashY = 0.5f,
                        rotationRad = 0.5f,
                    )
                },
        )
        // Scales with diameter; the default 280 dp gives a 230 dp inner orbit.
        Box(
            modifier = Modifier
                .size(diameter * 230f / 280f)
                .drawBehind {
                    // Slightly rounder than the outer orbit and tilted the other way by -0.3 rad,
                    // about -17.2°.
                    drawOrbit(
                        scope = this,
                        angle = innerAngle,
                        orbitColor = accentInner,
                        planetColor = accentInner,
                        showGlow = connected,
                        squashY = 0.55f,
                        rotationRad = -0.3f,
                    )
                },
        )
        Box(
            modifier = Modifier
                .size(110.dp)
                .drawBehind {
                    if (glow != null) {
                        // The halo is drawn before clip, so it is not cut by CircleShape. Its
                        // radius is the button radius plus 14 px, not dp, so for a 110 dp button
                        // it extends 14 px beyond the edge.
                        drawCircle(
                            color = glow,
                            radius = 14f + size.minDimension / 2f,
                            center = Offset(size.width / 2f, size.height / 2f),
                            blendMode = BlendMode.SrcOver,
                        )
                    }
                }
                .clip(CircleShape)
                .background(buttonColor(state, killSwitchEnabled, serverAvailable)),
            contentAlignment = Alignment.Center,
        ) {
            // Connected and transitioning states share the dark tint; idle states dim the icon
            // more when no server is available.
            val iconTint = if (state.isConnected || state.isTransitioning) {
                JalrorenColors.Background
            } else if (serverAvailable) {
                JalrorenColors.WhiteA60
            } else {
                JalrorenColors.WhiteA40
            }
            Icon(
                imageVector = Icons.Filled.PowerSettingsNew,
                contentDescription = "Power",
                tint = iconTint,
                modifier = Modifier.size(48.dp),
            )
        }
    }
}

/**
 * Draws one orbit ellipse plus its planet inside the given scope. The whole picture is rotated
 * about the center, so the planet stays on the tilted line.
 */
private fun drawOrbit(
    scope: DrawScope,
    angle: Float,
    orbitColor: Color,
    planetColor: Color,
    showGlow: Boolean,
    squashY: Float,
    rotationRad: Float,
) {
    val w = scope.size.width
    val h = scope.size.height
    val cx = w / 2f
    val cy = h / 2f
    // The 4 px inset keeps the 1.5 px stroke inside the box; the planet and its 14 px glow can
    // still reach past the edge.
    val rx = (w / 2f) - 4f
    val ry = rx * squashY
    // rotate expects degrees, so 0.5 rad becomes about 28.65°.
    val rotationDeg = Math.toDegrees(rotationRad.toDouble()).toFloat()
    scope.withTransform({ rotate(degrees = rotationDeg, pivot = Offset(cx, cy)) }) {
        drawOval(
            color = orbitColor.copy(alpha = 0.25f),
            topLeft = Offset(cx - rx, cy - ry),
            size = Size(rx * 2f, ry * 2f),
            style = Stroke(width = 1.5f),
        )
        // Parametric point on the unrotated ellipse; angle 0 gives (cx + rx, cy), and π/2 gives
        // (cx, cy + ry), before the rotation is applied.
        val px = cx + rx * cos(angle)
        val py = cy + ry * sin(angle)
        if (showGlow) {
            drawCircle(color = planetColor.copy(alpha = 0.30f), radius = 14f, center = Offset(px, py))
        }
        drawCircle(color = planetColor, radius = 6f, center = Offset(px, py))
    }
}

private fun buttonColor(state: VpnState, killSwitchEnabled: Boolean, serverAvailable: Boolean): Color {
    // The kill switch overrides every connection state.
    if (killSwitchEnabled) return JalrorenColors.Error
    return when {
        state.isConnected -> JalrorenColors.Green
        state.isTransitioning -> JalrorenColors.Amber
        else -> if (serverAvailable) JalrorenColors.Border else JalrorenColors.Surface
    }
}

/**
 * Branch order matters: the red halo needs both the kill switch and a connection, so with the kill
 * switch on while connecting the amber branch still applies.
 */
private fun glowColor(state: VpnState, killSwitchEnabled: Boolean): Color? = when {
    killSwitchEnabled && state.isConnected -> JalrorenColors.Error.copy(alpha = 0.30f)
    state.status == VpnStatus.Connected -> JalrorenColors.Green.copy(alpha = 0.30f)
    state.status == VpnStatus.Connecting ||
        state.status == VpnStatus.Disconnecting ||
        state.status == VpnStatus.Reconnecting -> JalrorenColors.Amber.copy(alpha = 0.30f)
    else -> null
}

/**
 * The kill switch turns both orbits red. Otherwise only a connected state colors them;
 * transitioning and idle both use TextSecondary.
 */
private fun orbitColor(state: VpnState, killSwitchEnabled: Boolean, secondary: Boolean): Color {
    if (killSwitchEnabled) return JalrorenColors.Error
    return when {
        state.isConnected -> if (secondary) JalrorenColors.Amber else JalrorenColors.Green
        else -> JalrorenColors.TextSecondary
    }
}
