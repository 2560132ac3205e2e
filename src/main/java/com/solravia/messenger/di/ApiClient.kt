/*
 * Dagger qualifier that tells apart two bindings of the same type.
 */
package com.solravia.messenger.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApiClient
