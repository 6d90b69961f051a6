package com.mivorio.dev137436.app236640;

/**
 * The kinds of player a screen can drive. The station screens play live streams only.
 */
public enum PlayerType {
    /**
     * The only constant, so every switch over PlayerType has a single case.
     */
    STREAM
}
