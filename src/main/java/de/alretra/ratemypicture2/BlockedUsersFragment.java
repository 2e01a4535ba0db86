/*
 * Shows the user's blocked entries as an endlessly scrolling list, built on
 * DynamicUpdateDeleteListFragment by overriding its hooks for adapter, layout, empty and loading
 * texts, loading and deleting. Loading goes through LoadBlocksRequest, whose results reach the
 * list via an UpdateItemsListener. Deleting sends a DeleteBlockRequest and shows a toast on
 * success. The fragment itself is the error handler for both requests.
 */
package de.alretra.ratemypicture2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.alretra.ratemypicture2.adapter.BlockedUsersAdapter;
import de.alretra.ratemypicture2.adapter.DynamicListAdapter;
import de.alretra.ratemypicture2.container.Block;
import de.alretra.ratemypicture2.webservice.listener.StatusListener;
import de.alretra.ratemypicture2.webservice.listener.UpdateItemsListener;
import de.alretra.ratemypicture2.webservice.request.ProgressiveListWebserviceRequest;
import de.alretra.ratemypicture2.webservice.request.SimpleStatusRequest;
import de.alretra.ratemypicture2.webservice.request.impl.DeleteBlockRequest;
import de.alretra.ratemypicture2.webservice.request.impl.LoadBlocksRequest;

import java.util.List;

public class BlockedUsersFragment extends DynamicUpdateDeleteListFragment<Block> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected DynamicListAdapter<Block> createListAdapter() {
        // The adapter wraps the inherited listItems, so items the update listener adds to that
        // list are what the adapter displays.
        return new BlockedUsersAdapter(getActivity(), listItems);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.blocked_users_fragment, container, false);
        return view;
    }

    @Override
    protected void initEmptyView(TextView emptyMessage) {
        emptyMessage.setText(R.string.blocked_users_empty);
    }

    @Override
    protected void initLoadingView(TextView loadingMessage) {
        loadingMessage.setText(R.string.blocked_user_loading);
    }

    @Override
    void viewCreated(View view, Bundle savedInstanceState) {
        // Endless scrolling is attached only after the view exists, so it can load further pages
        // as the user scrolls.
        addEndlessScrollListener();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.title_blocked_users);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear menu from base fragment
        menu.clear();
        inflater.inflate(R.menu.empty_menu, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public ProgressiveListWebserviceRequest createUpdateRequest() {
        // Passing this links the listener to this fragment; handleResult pulls the loaded blocks
        // out of the finished request.
        UpdateItemsListener<LoadBlocksRequest, Block> listener = new UpdateItemsListener<LoadBlocksRequest, Block>(this) {
            @Override
            public List<Block> handleResult(LoadBlocksRequest request) {
                return request.getResultBlocks();
            }
        };
        LoadBlocksRequest request = new LoadBlocksRequest(getActivity(), listener);
        return request;
    }
    
    @Override
    protected void deleteItem(Block item) {
        // Errors go to this fragment's onWebserviceError. On success only a toast is shown, and
        // the item is not removed from listItems here.
        DeleteBlockRequest request = new DeleteBlockRequest(getActivity(), new StatusListener(this) {
            @Override
            public void webserviceSuccess(SimpleStatusRequest.Status status) {
                Toast.makeText(BlockedUsersFragment.this.getActivity(), R.string.remove_block_success, Toast.LENGTH_SHORT).show();
            }

        });
        // The block's id is sent through setDeviceId, which is the only id this request takes
        // here.
        request.setDeviceId(item.getId());
        request.send();
    }
}
