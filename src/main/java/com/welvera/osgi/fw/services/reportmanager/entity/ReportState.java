/*
 * States a report result takes: RUNNING while generating, then DONE or FAILED.
 */
package com.welvera.osgi.fw.services.reportmanager.entity;

public enum ReportState {
    RUNNING, DONE, FAILED
}
