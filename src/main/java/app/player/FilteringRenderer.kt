/*
 * Wraps one renderer so that ExoPlayer's track selection sees FilteringCapabilities, while
 * playback calls still go through ForwardingRenderer to the wrapped renderer.
 */
package app.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities

/** Wraps a renderer to override its capabilities with our rules. */
@OptIn(UnstableApi::class)
class FilteringRenderer(renderer: Renderer, isFfmpeg: Boolean) : ForwardingRenderer(renderer) {
    /**
     * Read from the wrapped renderer, not from this one, so the filter's fallback answers come
     * from the real decoder.
     */
    val wrappedCapabilities: RendererCapabilities = renderer.capabilities
    val filteringCapabilities = FilteringCapabilities(this, isFfmpeg)
    override fun getCapabilities(): RendererCapabilities {
        return filteringCapabilities
    }
}
