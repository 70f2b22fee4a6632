/*
 * Service that other bundles register to load the data of one report type.
 */
package com.welvera.osgi.fw.services.reportgenerator;

import java.util.Map;

public interface ReportDataBuilder<T extends ReportData> {

    String getType();

    T getData(Map<String, String> reportDescription);
}
