/*
 * Provides the app-wide WebRTC objects for calls: one shared EGL context and one peer connection
 * factory built on it. The factory provider sets up WebRTC globally, then builds an audio device
 * module and video codecs that reuse that single EGL context.
 */
package com.solravia.messenger.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

@Module
@InstallIn(SingletonComponent::class)
object CallModule {

    @Provides
    @Singleton
    fun provideEglBase(): EglBase = EglBase.create()

    @Provides
    @Singleton
    fun providePeerConnectionFactory(
        @ApplicationContext ctx: Context,
        eglBase: EglBase
    ): PeerConnectionFactory {
        // Global WebRTC initialization has to run before any factory is built. Because this
        // provider is a singleton, it runs once for the app component.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx)
                .createInitializationOptions()
        )
        val audio = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // The two true flags enable the Intel VP8 encoder and H.264 high profile in the default
        // encoder factory.
        val encFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val decFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)

        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(audio)
            .setVideoEncoderFactory(encFactory)
            .setVideoDecoderFactory(decFactory)
            .createPeerConnectionFactory()
    }
}
