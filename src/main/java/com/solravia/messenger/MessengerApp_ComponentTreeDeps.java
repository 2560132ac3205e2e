/*
 * Empty class with no members, so nothing in it runs.
 */
package com.solravia.messenger;

public final class MessengerApp_ComponentTreeDeps {
}
