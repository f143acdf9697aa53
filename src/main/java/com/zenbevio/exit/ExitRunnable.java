/*
 * Runnable whose run ends the whole process with exit status zero, on whichever thread runs it.
 */
package com.zenbevio.exit;

final class ExitRunnable implements Runnable {

    @Override
    public void run() {
        System.exit(0);
    }
}
