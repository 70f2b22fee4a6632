/*
 * Tests the report manager with a fake EventAdmin that records each posted progress step and fails
 * on synchronous sends, plus builders and generators made from lambdas. The tests check that a
 * builder is chosen by REPORT_TYPE and a generator by REPORT_TYPE and REPORT_FORMAT. A missing
 * match must end FAILED without throwing, and a nested call during a run must return the running
 * result. A runtime exception must mark the result FAILED and propagate, and unbinding must remove
 * a service from matching.
 */
package com.welvera.osgi.fw.services.reportmanager.impl;

import static org.junit.Assert.*;

import com.welvera.osgi.fw.services.reportgenerator.ReportData;
import com.welvera.osgi.fw.services.reportgenerator.ReportDataBuilder;
import com.welvera.osgi.fw.services.reportgenerator.ReportGenerator;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ReportManagerImplTest {

    /**
     * Progress strings in posting order; the manager must post rather than send, and always on the
     * progress topic.
     */
    private final List<String> steps = new ArrayList<>();
    private final ReportManagerImpl manager = new ReportManagerImpl();
    /**
     * Counts getData calls across every builder made by builder(), which proves that a nested call
     * loads no data.
     */
    private int builderCalls;

    public ReportManagerImplTest() {
        manager.bindEventAdmin(new EventAdmin() {
            public void postEvent(Event event) {
                assertEquals(ReportGeneratorEventUtils.GENERATION_PROGRESS_TOPIC, event.getTopic());
                steps.add((String) event.getProperty(ReportGeneratorEventUtils.PROGRESS_PROPERTY));
            }

            public void sendEvent(Event event) {
                fail();
            }
        });
    }

    static class Data implements ReportData {
        final String name;

        Data(String name) {
            this.name = name;
        }

        public String getFileName() {
            return name + ".file";
        }

        public String getDisplayName() {
            return name + " shown";
        }
    }

    private ReportDataBuilder<ReportData> builder(final String type) {
        return new ReportDataBuilder<ReportData>() {
            public String getType() {
                return type;
            }

            public ReportData getData(Map<String, String> description) {
                builderCalls++;
                // The name comes from the NAME entry, which description() sets to "may", giving
                // the file name "may.file" and the display name "may shown".
                return new Data(description.get("NAME"));
            }
        };
    }

    private ReportGenerator<ReportData> generator(final String type, final String format,
            final Function<ReportData, byte[]> body) {
        return new ReportGenerator<ReportData>() {
            public String getType() {
                return type;
            }

            public String getFormat() {
                return format;
            }

            public byte[] generateReport(ReportData data) {
                return body.apply(data);
            }
        };
    }

    private static Map<String, String> description(String type, String format) {
        Map<String, String> description = new HashMap<>();
        description.put("REPORT_TYPE", type);
        description.put("REPORT_FORMAT", format);
        description.put("NAME", "may");
        return description;
    }

    @Test
    public void generatesWithBuilderOfTypeAndGeneratorOfTypeAndFormatAndPostsEachStep() {
        // A builder of another type and a csv generator of the same type are bound first, so the
        // result shows the choice is made by value and not by bind order; the pdf generator
        // returns the data name, so the bytes are "may".
        manager.bindReportDataBuilder(builder("other"));
        manager.bindReportDataBuilder(builder("sales"));
        manager.bindReportGenerator(generator("sales", "csv", data -> new byte[] {1}));
        manager.bindReportGenerator(generator("sales", "pdf", data -> ((Data) data).name.getBytes()));
        ReportResult result = manager.generateReport(description("sales", "pdf"));
        assertEquals(ReportState.DONE, result.getState());
        assertArrayEquals("may".getBytes(), result.getReport());
        assertEquals("may.file", result.getFileName());
        assertEquals("may shown", result.getDisplayName());
        // All four steps must appear in exactly this order and spelling, since the whole list is
        // compared.
        assertEquals(Arrays.asList("loadDataStarted", "loadDataFinished", "generateReportStarted",
                "generatereportFinished"), steps);
    }

    @Test
    public void missingBuilderOrGeneratorEndsFailedWithoutException() {
        // With nothing bound, only the first step is posted before the run fails, and no exception
        // escapes.
        assertEquals(ReportState.FAILED, manager.generateReport(description("sales", "pdf")).getState());
        assertEquals(Arrays.asList("loadDataStarted"), steps);
        manager.bindReportDataBuilder(builder("sales"));
        // This generator matches the type but its format is csv, so a pdf request still fails.
        manager.bindReportGenerator(generator("sales", "csv", data -> new byte[0]));
        assertEquals(ReportState.FAILED, manager.generateReport(description("sales", "pdf")).getState());
        // A failed run must clear the in-progress flag.
        assertFalse(manager.isGenerationInProgress());
    }

    @Test
    public void runIsInProgressAndAnotherCallDuringItReturnsTheRunningResult() {
        final ReportResult[] running = new ReportResult[1];
        assertFalse(manager.isGenerationInProgress());
        manager.bindReportDataBuilder(builder("sales"));
        // The generator body runs inside the outer generateReport, so the manager can be inspected
        // mid-run.
        manager.bindReportGenerator(generator("sales", "pdf", data -> {
            assertTrue(manager.isGenerationInProgress());
            // The reentrant call must return at once with the RUNNING result instead of starting a
            // second run; builderCalls staying at 1 confirms there is no second load.
            running[0] = manager.generateReport(description("sales", "pdf"));
            assertEquals(ReportState.RUNNING, running[0].getState());
            return new byte[0];
        }));
        ReportResult result = manager.generateReport(description("sales", "pdf"));
        assertSame(result, running[0]);
        assertEquals(1, builderCalls);
        assertFalse(manager.isGenerationInProgress());
    }

    @Test
    public void runtimeExceptionFailsTheResultAndIsThrownOn() {
        final ReportResult[] running = new ReportResult[1];
        manager.bindReportDataBuilder(builder("sales"));
        manager.bindReportGenerator(generator("sales", "pdf", data -> {
            // The nested call captures the running result before the throw, so its state can be
            // checked after the exception escapes.
            running[0] = manager.generateReport(description("sales", "pdf"));
            throw new IllegalStateException("broken");
        }));
        try {
            manager.generateReport(description("sales", "pdf"));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("broken", expected.getMessage());
        }
        // The shared result is marked FAILED even though the exception is rethrown, the flag is
        // cleared, and the finished step is never posted.
        assertEquals(ReportState.FAILED, running[0].getState());
        assertFalse(manager.isGenerationInProgress());
        assertEquals(Arrays.asList("loadDataStarted", "loadDataFinished", "generateReportStarted"), steps);
    }

    @Test
    public void unboundGeneratorAndBuilderNoLongerMatch() {
        ReportDataBuilder<ReportData> builder = builder("sales");
        ReportGenerator<ReportData> generator = generator("sales", "pdf", data -> new byte[0]);
        manager.bindReportDataBuilder(builder);
        manager.bindReportGenerator(generator);
        assertEquals(ReportState.DONE, manager.generateReport(description("sales", "pdf")).getState());
        // Unbinding the generator alone makes the same request fail; rebinding it and unbinding
        // the builder fails again, so both must be bound.
        manager.unbindReportGenerator(generator);
        assertEquals(ReportState.FAILED, manager.generateReport(description("sales", "pdf")).getState());
        manager.bindReportGenerator(generator);
        manager.unbindReportDataBuilder(builder);
        assertEquals(ReportState.FAILED, manager.generateReport(description("sales", "pdf")).getState());
    }
}
