/*
 * A worker thread that runs one FutureURL task at a time. doFutureURL accepts a task only while
 * the thread is idle, otherwise returning false. run waits on this object's monitor until a task
 * is set.
 */
package com.quavora.student;

import tools.share.net.FutureURL;

public class BeatThread extends Thread {
    FutureURL currun = null;

    public boolean doFutureURL(FutureURL newtask) {
        synchronized (this) {
            if (currun != null)
                return false;

            currun = newtask;
            synchronized (this) {
                notify();
            }
            return true;
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    while (currun == null) wait();
                }

                if (currun != null) {
                    try {
                        currun.run();
                    } catch (Exception e) {

                    }

                    // Clearing the task marks the worker idle, so the next doFutureURL is
                    // accepted; exceptions from the task are dropped.
                    currun = null;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
