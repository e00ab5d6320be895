package com.torroren.naraseehagatha;

/** How an episode is played: streamed from its address, or downloaded to the cache first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
