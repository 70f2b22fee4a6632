/*
 * Service that builds a report from a description map holding REPORT_TYPE and REPORT_FORMAT.
 */
package com.welvera.osgi.fw.services.reportmanager;

import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;

import java.util.Map;

public interface ReportManager {

    ReportResult generateReport(Map<String, String> reportDescription);

    Boolean isGenerationInProgress();
}
