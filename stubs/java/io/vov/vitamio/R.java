// Stand-in for the Vitamio library's R class: only the id ReaderSearchWindow uses, with the app's value, as a library R gets in a merged build.
package io.vov.vitamio;

public final class R {
    public static final class id {
        public static int btn_left = 0x7f0a003c;
    }
}
