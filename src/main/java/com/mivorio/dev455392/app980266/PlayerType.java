package com.mivorio.dev455392.app980266;

/**
 * How the player plays its tracks
 */
public enum PlayerType {
    /**
     * The only play mode this player has.
     */
    STREAM
}
