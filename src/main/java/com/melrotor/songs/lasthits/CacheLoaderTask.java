package com.melrotor.songs.lasthits;

/** Named only as the type of a field of Audio592271. */
final class CacheLoaderTask {
}
