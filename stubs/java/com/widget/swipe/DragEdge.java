/*
 * Stand-in for the local widget library's swipe package (com.widget.swipe), which is not served:
 * the side of a ZSwipeItem its hidden view comes in from (Right: swipe left to open).
 */
package com.widget.swipe;

public enum DragEdge {
    Right
}
