/*
 * Stand-in for the timer service of an outside OSGi framework that no registry serves: only the
 * member that ReportFileManagerImpl calls.
 */
package com.prosyst.util.timer;

public interface Timer {

    void addNotifyListener(TimerListener listener, int event, int type, long period, int priority);
}
