/*
 * Qualifier annotation that keeps another binding of a shared type separate.
 */
package com.solravia.messenger.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class PlainClient
