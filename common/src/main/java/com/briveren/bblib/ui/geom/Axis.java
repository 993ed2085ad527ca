/*
 * Two layout directions; GridLayout passes the vertical one to Layout.childMain.
 */
package com.briveren.bblib.ui.geom;

public enum Axis {
    HORIZONTAL, VERTICAL
}
