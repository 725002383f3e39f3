/*
 * Holds a boolean and, when run, passes it to Utils.doSetStrictMode on the calling thread.
 */
package com.belvania.spatio.util;

final class StrictModeRunnable implements Runnable {
    final boolean enable;
    StrictModeRunnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void run() {
        Utils.doSetStrictMode(enable);
    }
}
