package com.melrotor.songs.lasthits;

/**
 * How tracks are played.
 */
enum PlayerType {
    STREAM
}
