package com.dornenex.onepiece;

/**
 * How remote tracks are played.
 */
public enum PlayerType {
	STREAM
}
