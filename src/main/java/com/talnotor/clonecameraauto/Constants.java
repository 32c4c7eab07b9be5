/*
 * Paths relative to external storage; the counter file holds the shot count as decimal text.
 */
package com.talnotor.clonecameraauto;

/** Files of the app under the SD card root. */
public class Constants {

	public static final String EXPIRED_FILE_NAME = "CloneCameraAuto/.expired";

	public static final String SHOT_CONTROL_COUNTER_FILE_PATH = "CloneCameraAuto/.shots";
}
