package com.ixlerel.dev5820.app636799;

/** How tracks are played; sent as its ordinal in the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
