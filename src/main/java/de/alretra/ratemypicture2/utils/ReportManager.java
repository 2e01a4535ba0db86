/*
 * Runs the flow for reporting a picture. A list dialog offers abuse reasons. The reason whose
 * value is "other" opens a free-text dialog, and every other reason sends at once. sendReport
 * builds an AbuseRequest from the reason, details and picture id. On success it shows a toast and
 * notifies the ReportListener. reason and details are instance fields shared between the dialog
 * callbacks and sendReport, and they are reset whenever the first dialog opens.
 */
package de.alretra.ratemypicture2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.AbuseRequest;

public class ReportManager {

    private Context context;
    private ReportListener listener;

    private String reason;
    private String details;
    private String pictureId;

    public ReportManager(String pictureId, Context context, ReportListener listener) {
        this.pictureId = pictureId;
        this.context = context;
        this.listener = listener;
    }

    public void showReportDialog() {
        // Clearing these keeps a previous report's text from being sent with this one.
        reason = "";
        details = "";
        if (pictureId == null || context == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.report_description)
                .setItems(R.array.abuse_entries, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The entries and values arrays are matched by index. The label tapped at
                        // position which selects the value that is sent.
                        reason = context.getResources().getStringArray(R.array.abuse_values)[which];
                        if (reason.equals("other"))
                            showDetailsDialog();
                        else
                            sendReport();
                    }
                });
        builder.create().show();
    }

    private void showDetailsDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(R.string.report_details_title);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.report_details_hint);
        builderSingle.setView(input);
        builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                details = input.getText().toString();
                sendReport();
            }
        });
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling still sends the report, with details left at the empty string set in
                // showReportDialog.
                dialog.cancel();
                sendReport();
            }
        });
        builderSingle.show();
    }

    private void sendReport() {
        if (pictureId != null) {
            // The ReportListener, which is an ErrorStatusHandler, is handed to StatusListener.
            // Only the success path is overridden here.
            AbuseRequest request = new AbuseRequest(context, new StatusListener(listener) {
                @Override
                public void webserviceSuccess(SimpleStatusRequest.Status status) {
                    Toast.makeText(context, R.string.abuse_added, Toast.LENGTH_LONG).show();
                    listener.onReportSent();
                }
            });
            request.setReason(this.reason);
            request.setDetails(this.details);
            request.setPictureId(this.pictureId);
            request.send();
        }
    }
}
