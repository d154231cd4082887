package com.jaltatia.clientservices.media;

import android.content.Context;

/**
 * The media engine's file player: plays tone files from the configured tone path.
 */
class AudioFilePlayerImpl implements AudioFilePlayer {

    final Context mContext;
    /**
     * The fields are package-visible and set once here, never changed.
     */
    final long mNativeMediaEngine;
    final AudioFilePlayerListener mListener;
    final String mToneFilePath;

    AudioFilePlayerImpl(Context context, long nativeMediaEngine, AudioFilePlayerListener listener, String toneFilePath) {
        mContext = context;
        mNativeMediaEngine = nativeMediaEngine;
        mListener = listener;
        mToneFilePath = toneFilePath;
    }
}
