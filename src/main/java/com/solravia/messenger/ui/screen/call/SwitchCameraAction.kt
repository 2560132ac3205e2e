/*
 * Returns a bound reference to the view model's camera-switch method.
 */
package com.solravia.messenger.ui.screen.call

internal fun switchCameraAction(viewModel: CallViewModel) = viewModel::switchCamera
