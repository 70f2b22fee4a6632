/*
 * The data that a ReportDataBuilder loads; it also names the report built from it.
 */
package com.welvera.osgi.fw.services.reportgenerator;

public interface ReportData {

    String getFileName();

    String getDisplayName();
}
