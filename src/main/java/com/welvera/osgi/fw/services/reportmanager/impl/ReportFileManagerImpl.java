/*
 * Saves report bytes under random file names in one fixed directory, records each extension used,
 * and asks the injected timer to call back so that files with the recorded extensions are deleted
 * from that directory. saveToFile fills the extension set that cleanFiles walks, and cleanFiles
 * runs on activation and on each timer callback that carries EVENT_ID.
 */
package com.welvera.osgi.fw.services.reportmanager.impl;

import com.welvera.osgi.fw.services.reportmanager.ReportFileManager;
import com.welvera.osgi.fw.utils.file.FileUtils;
import com.prosyst.util.timer.Timer;
import com.prosyst.util.timer.TimerListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ReportFileManager.class)
public class ReportFileManagerImpl implements ReportFileManager, TimerListener {

    private static final int EVENT_ID = 1;
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, handed to the timer each time cleanup is scheduled.
     */
    private static final int FILE_SAVING_TIME = 60 * 60 * 1000; // 60 min

    /**
     * Only saveToFile adds to this set, and a repeated extension is stored once.
     */
    private Set<String> extensionsToClean = new CopyOnWriteArraySet<>();

    @Reference
    private FileUtils fileUtils;

    @Reference
    private Timer timer;

    @Activate
    protected void activate(){
        cleanFiles();
    }

    @Override
    public String saveToFile(byte[] report, String reportExtension) throws IOException {

        extensionsToClean.add(reportExtension);
        // The name is the UUID's high 64 bits as a signed decimal with the extension appended as
        // given, so bits -4711 and ".pdf" give "-4711.pdf"; any dot must be part of the extension.
        final String fileName = UUID.randomUUID().getMostSignificantBits() + reportExtension;
        Path destPath = Paths.get("/root/data/installations/" + fileName);

        if (!Files.exists(destPath)) {
            // mkdirs creates the directory and any missing parents and leaves an existing one as
            // it is.
            new File("/root/data/installations/").mkdirs();
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(report);

        cleanFilesAfter();

        fileUtils.saveFile(bis, destPath);
        return fileName;
    }

    private void cleanFilesAfter() {

        // With no timer bound, no cleanup is scheduled for this save.
        if (timer != null) {
            timer.addNotifyListener(this, EVENT_ID,
                    2, FILE_SAVING_TIME, 1);
        }
    }

    @Override
    public void timer(int timerEventType) {

        // Callbacks with any other event id are ignored.
        if (timerEventType == EVENT_ID) {
            cleanFiles();
        }

    }

    private void cleanFiles() {

        for (String extension : extensionsToClean) {
            // Each recorded extension is passed to the file utility with the same directory that
            // saveToFile writes to.
            fileUtils.deleteFilesInDirectory("/root/data/installations/", extension);
        }

    }

    protected void bindFileUtils(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    protected void unbindFileUtils(FileUtils utils) {
        // Clearing only when the same instance is unbound keeps a newer binding from being wiped
        // by a late unbind of the old one.
        if (this.fileUtils == utils) {
            this.fileUtils = null;
        }
    }

    protected void bindTimer(Timer timer) {
        this.timer = timer;
    }

    protected void unbindTimer(Timer timer) {
        if (this.timer == timer) {
            this.timer = null;
        }
    }
}
