/*
 * Stand-in for the local widget library's swipe package (com.widget.swipe), which is not served:
 * how a ZSwipeItem's hidden view appears. PullOut: it is pulled in beside the sliding surface;
 * LayDown: it lies under the surface, which slides off it.
 */
package com.widget.swipe;

public enum ShowMode {
    LayDown, PullOut
}
