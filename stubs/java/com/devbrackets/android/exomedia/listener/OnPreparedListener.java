/*
 * Stand-in for ExoMedia's OnPreparedListener: told when a stream is ready to play.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {

    void onPrepared();
}
