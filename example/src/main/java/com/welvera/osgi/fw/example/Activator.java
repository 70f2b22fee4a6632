/*
 * The short example caller: registers a data builder and a generator for type "summary" and
 * format "txt", prints each progress step, generates a report from the REPORT_* system
 * properties, prints the result, saves it when DONE and stops the framework.
 */
package com.welvera.osgi.fw.example;

import com.welvera.osgi.fw.services.reportgenerator.ReportData;
import com.welvera.osgi.fw.services.reportgenerator.ReportDataBuilder;
import com.welvera.osgi.fw.services.reportgenerator.ReportGenerator;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.welvera.osgi.fw.services.reportmanager.ReportFileManager;
import com.welvera.osgi.fw.services.reportmanager.ReportManager;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportState;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The start method registers a data builder, a generator and a progress handler, then hands
 * generation to a new thread so that start returns without waiting; that thread stops the
 * framework when it ends.
 */
public class Activator implements BundleActivator {

    /**
     * Counts down once per progress event; four matches the steps of a successful run (load
     * started and finished, generate started and finished).
     */
    private final CountDownLatch steps = new CountDownLatch(4);

    static class SummaryData implements ReportData {
        final Map<String, String> description;

        SummaryData(Map<String, String> description) {
            // The TreeMap copy makes toString list keys in sorted order, for example
            // {REPORT_FORMAT=txt, REPORT_TITLE=x, REPORT_TYPE=summary}.
            this.description = new TreeMap<>(description);
        }

        public String getFileName() {
            // Without REPORT_TITLE, get returns null and the name becomes "summary-null".
            return "summary-" + description.get("REPORT_TITLE");
        }

        public String getDisplayName() {
            return "Summary " + description.get("REPORT_TITLE");
        }
    }

    @Override
    public void start(final BundleContext context) {
        // The getType value must equal the REPORT_TYPE property, as in -DREPORT_TYPE=summary, for
        // this builder to be chosen.
        context.registerService(ReportDataBuilder.class, new ReportDataBuilder<SummaryData>() {
            public String getType() {
                return "summary";
            }

            public SummaryData getData(Map<String, String> reportDescription) {
                return new SummaryData(reportDescription);
            }
        }, null);
        // This generator is chosen only when REPORT_TYPE is "summary" and REPORT_FORMAT is "txt".
        context.registerService(ReportGenerator.class, new ReportGenerator<SummaryData>() {
            public String getType() {
                return "summary";
            }

            public String getFormat() {
                return "txt";
            }

            public byte[] generateReport(SummaryData data) {
                return data.description.toString().getBytes(StandardCharsets.UTF_8);
            }
        }, null);
        Hashtable<String, Object> topic = new Hashtable<>();
        // EventAdmin delivers to this handler only the events whose topic matches this one.
        topic.put(EventConstants.EVENT_TOPIC, ReportGeneratorEventUtils.GENERATION_PROGRESS_TOPIC);
        context.registerService(EventHandler.class, event -> {
            System.out.println("progress: " + event.getProperty(ReportGeneratorEventUtils.PROGRESS_PROPERTY));
            // Posted events may arrive after generateReport returns, which is why run waits on
            // this latch.
            steps.countDown();
        }, topic);
        // The tracker waits of up to ten seconds and the framework stop happen on this thread, so
        // start itself does not block.
        new Thread(() -> run(context)).start();
    }

    private void run(BundleContext context) {
        try {
            Map<String, String> description = new TreeMap<>();
            // Only String-valued properties are listed, and only those with the REPORT_ prefix are
            // kept.
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("REPORT_")) {
                    description.put(name, System.getProperty(name));
                }
            }
            // If no ReportManager appears within ten seconds, await returns null and this line
            // throws a NullPointerException; the catch prints it and the framework still stops.
            ReportResult result = await(context, ReportManager.class).generateReport(description);
            // Waits at most two seconds for four events; the result is ignored, so a failed run
            // with fewer events simply times out and goes on.
            steps.await(2, TimeUnit.SECONDS);
            System.out.println("state: " + result.getState() + ", file name: " + result.getFileName()
                    + ", display name: " + result.getDisplayName());
            if (ReportState.DONE.equals(result.getState())) {
                System.out.println("report: " + new String(result.getReport(), StandardCharsets.UTF_8));
                // The extension comes from REPORT_FORMAT, so "txt" gives ".txt".
                System.out.println("saved as: " + await(context, ReportFileManager.class)
                        .saveToFile(result.getReport(), "." + description.get("REPORT_FORMAT")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Bundle 0 is the system bundle, and stopping it shuts down the framework; this
                // sits in finally so it runs after success and failure alike.
                context.getBundle(0).stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a tracker and blocks for up to 10000 ms, returning null if no such service is
     * registered by then.
     */
    private static <S> S await(BundleContext context, Class<S> type) throws InterruptedException {
        ServiceTracker<S, S> tracker = new ServiceTracker<>(context, type, null);
        tracker.open();
        return tracker.waitForService(10000);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
