/*
 * Thrown when a report cannot be generated; the message is the pattern with its {0}-style
 * placeholders filled in by the arguments.
 */
package com.welvera.osgi.fw.services.reportmanager.exception;

import java.text.MessageFormat;

public class ReportManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportManagerException(String pattern, Object[] arguments) {
        super(MessageFormat.format(pattern, arguments));
    }
}
