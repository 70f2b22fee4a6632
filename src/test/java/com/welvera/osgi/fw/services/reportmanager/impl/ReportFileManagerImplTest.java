/*
 * Tests the file manager against the real FileUtils and a recording timer. Saving writes the bytes
 * under DIRECTORY and registers a cleanup. Timer event 1 and activation delete the saved files by
 * their extension, while other events and extensions are left alone.
 */
package com.welvera.osgi.fw.services.reportmanager.impl;

import static org.junit.Assert.*;

import com.welvera.osgi.fw.utils.file.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReportFileManagerImplTest {

    /**
     * Files are written to and read back from this fixed directory, so it must exist and be
     * writable when the tests run.
     */
    private static final String DIRECTORY = "/root/data/installations/";

    private final List<Long> scheduled = new ArrayList<>();
    private final ReportFileManagerImpl manager = new ReportFileManagerImpl();

    public ReportFileManagerImplTest() {
        manager.bindFileUtils(new FileUtils());
        // Timer has a single method, so a lambda can stand in for it; the lambda checks that the
        // listener is the manager itself with event 1 and records each period.
        manager.bindTimer((listener, event, type, period, priority) -> {
            assertSame(manager, listener);
            assertEquals(1, event);
            scheduled.add(period);
        });
        manager.activate();
    }

    @Test
    public void savesBytesUnderReturnedNameAndSchedulesCleanupInAnHour() throws Exception {
        String name = manager.saveToFile(new byte[] {4, 2}, ".testsaved");
        assertTrue(name.endsWith(".testsaved"));
        assertArrayEquals(new byte[] {4, 2}, Files.readAllBytes(Paths.get(DIRECTORY + name)));
        assertEquals(1, scheduled.size());
        // 3600000 ms is 60 × 60 × 1000, one hour.
        assertEquals(3600000L, (long) scheduled.get(0));
        new File(DIRECTORY + name).delete();
    }

    @Test
    public void cleanupDeletesFilesWithSavedExtensionsOnEventOneAndOnActivation() throws Exception {
        File saved = new File(DIRECTORY + manager.saveToFile(new byte[0], ".testclean"));
        File kept = new File(DIRECTORY + "kept.testkept");
        Files.write(kept.toPath(), new byte[0]);
        // Event 2 must leave the file in place; only event 1 cleans up.
        manager.timer(2);
        assertTrue(saved.exists());
        manager.timer(1);
        assertFalse(saved.exists());
        saved = new File(DIRECTORY + manager.saveToFile(new byte[0], ".testclean"));
        manager.activate();
        assertFalse(saved.exists());
        // The .testkept extension was never passed to saveToFile, so this file survives both
        // cleanups; delete returns true only if the file still exists.
        assertTrue(kept.delete());
    }
}
