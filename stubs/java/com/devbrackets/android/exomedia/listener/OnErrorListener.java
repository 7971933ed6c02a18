/*
 * Stand-in for ExoMedia's OnErrorListener: told of a failure of the audio player.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {

    boolean onError(Exception e);
}
