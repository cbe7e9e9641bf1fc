/*
 * Holds one touch sample: event code, touch index and x,y position.
 */
package com.alnetia.tf;

class Touch {
public int code;
public int touch_number;
public float x;
public float y;
}
