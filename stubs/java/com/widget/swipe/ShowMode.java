/*
 * Stand-in for the local widget library's swipe package (com.widget.swipe), which is not served:
 * how a ZSwipeItem's hidden view appears. PullOut: it is pulled in beside the sliding surface.
 */
package com.widget.swipe;

public enum ShowMode {
    PullOut
}
