// Stand-in for AndroidTreeView's R class (an AAR ships none): the ids its classes set on the views they build, with the app's values.
package com.unnamed.b.atv;

public final class R {
    public static final class id {
        public static int node_header = 0x7f0a000b;
        public static int node_items = 0x7f0a000c;
        public static int tree_items = 0x7f0a0013;
    }
}
