package com.obrorix.planetmoney;

/**
 * How the episode screen's Play button gets the audio; the preference stores the name.
 */
public enum PlayMode {
	/**
	 * Stored by name, so renaming a constant breaks saved preferences.
	 */
	STREAM,
	DOWNLOAD
}
