/*
 * Requests the block list by posting to load_blocks.php with no extra parameters, then turns the
 * block entries of the inherited result into Block containers.
 */
package de.alretra.ratemypicture2.webservice.request.impl;

import android.content.Context;

import de.alretra.ratemypicture2.container.Block;
import de.alretra.ratemypicture2.webservice.listener.WebserviceListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;

import java.util.List;
import java.util.UUID;

public class LoadBlocksRequest extends ProgressiveListWebserviceRequest {

    private static final String REMOTE_FILE_NAME = "load_blocks.php";


    public LoadBlocksRequest(Context context, WebserviceListener<LoadBlocksRequest> listener) {
        super(context, listener);
    }

    @Override
    public UUID send() {

        return postRequest(REMOTE_FILE_NAME);
    }

    /**
     * Converts the inherited result's block list through Block.getBlockList and does no network
     * work of its own.
     */
    public List<Block> getResultBlocks() {

        return Block.getBlockList(this.result.getBlockList());
    }
}
