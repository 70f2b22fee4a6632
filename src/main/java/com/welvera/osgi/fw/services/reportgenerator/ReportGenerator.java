/*
 * Service that other bundles register to turn the data of one report type into one format.
 */
package com.welvera.osgi.fw.services.reportgenerator;

public interface ReportGenerator<T extends ReportData> {

    String getType();

    String getFormat();

    byte[] generateReport(T data);
}
