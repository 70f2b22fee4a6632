/*
 * Builds the progress events that the report manager posts through EventAdmin.
 */
package com.welvera.osgi.fw.services.reportgenerator.event;

import java.util.Collections;

import org.osgi.service.event.Event;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class ReportGeneratorEventUtils {

    /**
     * Handlers register with this value as EVENT_TOPIC to receive every progress event.
     */
    public static final String GENERATION_PROGRESS_TOPIC = "com/welvera/osgi/fw/reportgenerator/PROGRESS";

    public static final String PROGRESS_PROPERTY = "progress";

    private ReportGeneratorEventUtils() {
    }

    public static Event buildGenerationProgressEvent(String progress) {
        // Each event carries a single property: the step name under PROGRESS_PROPERTY.
        return new Event(GENERATION_PROGRESS_TOPIC, Collections.singletonMap(PROGRESS_PROPERTY, progress));
    }
}
