/*
 * Declares a renderer setup function whose body performs no actions.
 */
package com.solravia.messenger.ui.screen.call

import org.webrtc.SurfaceViewRenderer

internal fun VideoRendererInit(view: SurfaceViewRenderer) {}
