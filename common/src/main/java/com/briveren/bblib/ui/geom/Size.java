/*
 * A width and height in pixels, returned by layout measure and used for child sizes.
 */
package com.briveren.bblib.ui.geom;

public record Size(int w, int h) {
}
