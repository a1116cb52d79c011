package com.mivorio.dev513556.app519050;

/**
 * The kind of player the stations ask for; the radio stations use STREAM.
 */
public enum PlayerType
{
	STREAM
}
