/*
 * Declares a private function with no parameters that just returns Unit.
 */
package com.solravia.messenger.ui.screen.call

private fun CallOverlayEmptyAction4() = Unit
