/*
 * Lists outgoing messages with a short text and a colored delivery status, reusing the recycled
 * row when one is given.
 */
package de.alretra.ratemypicture2.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alretra.ratemypicture2.R;
import de.alretra.ratemypicture2.container.SendingMessage;

import java.util.List;

public class SendingMessagesAdapter extends DynamicSelectableListAdapter<SendingMessage> {

	public SendingMessagesAdapter(Activity context, List<SendingMessage> items) {
		super(context, items);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sending_message_item, null);
		}
		else
			v = convertView;

		SendingMessage message = items.get(position);
		if (message != null) {
			String text;
		    // Any message type other than TEXT is shown as the fixed placeholder "[Image]" instead
		    // of its content.
		    if( message.getType() == SendingMessage.Type.TEXT)
		        text = message.getText();
		    else
		        text = "[Image]";

		    ((TextView) v.findViewById(R.id.sending_message_text)).setText(text);

		    TextView status = ((TextView) v.findViewById(R.id.sending_message_status));
		    // Three cases: SENDING shows the sending label in the app color, BLOCKED shows the
		    // edit label in its own color, and every other status shows the retry label in the
		    // error color.
		    if(message.getSendingStatus() == SendingMessage.SendingStatus.SENDING) {
		        status.setText(R.string.sending_message_sending);
		        status.setTextColor(context.getResources().getColor(R.color.rmp_color));
		    } else if(message.getSendingStatus() == SendingMessage.SendingStatus.BLOCKED) {
		        status.setText(R.string.sending_message_edit);
		        status.setTextColor(context.getResources().getColor(R.color.sending_edit));
		    } else {
		        status.setText(R.string.sending_message_retry);
		        status.setTextColor(context.getResources().getColor(R.color.sending_error));
		    }
		}
		
        return v;
	}
}
