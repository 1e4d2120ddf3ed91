package com.dornenex.onepiece;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
