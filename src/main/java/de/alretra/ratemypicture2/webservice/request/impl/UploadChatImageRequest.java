/*
 * Uploads an image into a chat. It reuses the chatId and maxId fields inherited from
 * AddChatMessageRequest, adds the image source and the picture data, and posts all four parameters
 * to upload_chat_image.php. The reply's chat messages are converted to ChatMessage containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.ChatMessage;
import de.alretra.ratemypicture2.container.Picture;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;

import java.util.List;
import java.util.UUID;

public class UploadChatImageRequest  extends AddChatMessageRequest {

    private static final String REMOTE_FILE_NAME = "upload_chat_image.php";

    private Picture.Source source;
    private String pictureBase64;

    public UploadChatImageRequest(Context context, WebserviceListener listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        addParameter("chat_id", chatId);
        addParameter("max_id", maxId);
        // setSource must be called before send, because toString is called on the field directly.
        addParameter("src", source.toString());
        addParameter("pic", pictureBase64);

        return postRequest(REMOTE_FILE_NAME);
    }

    public void setSource(Picture.Source source) {

        this.source = source;
    }

    public void setPictureBase64(String pictureBase64) {

        this.pictureBase64 = pictureBase64;
    }

    /**
     * Maps the result's message list through ChatMessage.getChatMessageList, reading the same
     * inherited result field that send's reply populates.
     */
    @Override
    public List<ChatMessage> getResultChatMessages() {
        return ChatMessage.getChatMessageList(result.getChatMessageList());
    }
}
