/*
 * Callback for abuse reports: it handles error statuses and is notified when a report has been
 * sent.
 */
package de.alretra.ratemypicture2.utils;

import de.alretra.ratemypicture2.webservice.ErrorStatusHandler;

public interface ReportListener extends ErrorStatusHandler {
    public void onReportSent();
}
