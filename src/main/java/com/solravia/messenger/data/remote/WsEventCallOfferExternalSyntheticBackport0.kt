/*
 * Declares an empty class with no members, constructor arguments or behavior.
 */
package com.solravia.messenger.data.remote

class WsEventCallOfferExternalSyntheticBackport0
