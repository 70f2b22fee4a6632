/*
 * Stand-in for the outside framework's timer service: calls the listener once, period
 * milliseconds later, on a daemon thread; type and priority are not used.
 */
package com.prosyst.util.timer;

import java.util.TimerTask;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(Timer.class)
public class TimerImpl implements Timer {

    private final java.util.Timer timer = new java.util.Timer(true);

    @Override
    public void addNotifyListener(final TimerListener listener, final int event, int type, long period, int priority) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.timer(event);
            }
        }, period);
    }
}
