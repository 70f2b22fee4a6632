/*
 * Service that saves report bytes to a file and returns the file's name.
 */
package com.welvera.osgi.fw.services.reportmanager;

import java.io.IOException;

public interface ReportFileManager {

    String saveToFile(byte[] report, String reportExtension) throws IOException;
}
