package com.alnetia.tf;

// Special key codes queued by TfActivity:
// KEYCODE_BACK is sent as -2,
// KEYCODE_MENU is sent as -1,
// KEYCODE_SEARCH is sent as -3.

class KeyPress {
	/**
	 * An Android key code, or one of the negative codes listed above.
	 */
	public int key_code;
}
