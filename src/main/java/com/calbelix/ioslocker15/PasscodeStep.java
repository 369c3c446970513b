package com.calbelix.ioslocker15;

/**
 * Steps of the settings screen's passcode dialog.
 */
public enum PasscodeStep {
    NONE, NEW_PASSCODE, RE_ENTER, REMOVE_PASS
}
