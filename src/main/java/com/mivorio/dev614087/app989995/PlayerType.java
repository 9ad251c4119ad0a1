/*
 * One-value enum naming the only way remote tracks are played.
 */
package com.mivorio.dev614087.app989995;

/** How the app plays remote tracks; the screens start out with STREAM. */
public enum PlayerType {
    STREAM
}
