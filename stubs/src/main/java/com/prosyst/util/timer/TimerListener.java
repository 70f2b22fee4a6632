/*
 * Stand-in for the timer listener of an outside OSGi framework that no registry serves.
 */
package com.prosyst.util.timer;

public interface TimerListener {

    void timer(int event);
}
