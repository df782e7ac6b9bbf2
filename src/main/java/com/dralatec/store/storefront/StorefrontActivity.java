/*
 * Shows the controller's shared storefront web view as a full-screen activity. On create it moves
 * that view into itself, jumps the page to a requested item and registers on the bus. A back press
 * asks the controller to close the store, and the resulting closing event unregisters and finishes
 * the activity.
 */
package com.dralatec.store.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.dralatec.store.BusProvider;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;
import com.squareup.otto.Subscribe;

public class StorefrontActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A view can have only one parent, so the shared web view is detached from wherever it was
        // last shown; setContentView would otherwise throw.
        ViewGroup vg = (ViewGroup) StorefrontController.getInstance().getSfWebView().getParent();
        if (vg != null) {
            vg.removeView(StorefrontController.getInstance().getSfWebView());
        }

        this.setContentView(StorefrontController.getInstance().getSfWebView());


        String itemId = this.getIntent().getStringExtra(StorefrontController.ITEM_ID);
        if (itemId != null) {
            StorefrontController.getInstance().getSfWebView().sendToJS("changeViewToItem", "\"" + itemId + "\"");
        }

        BusProvider.getInstance().register(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press closes the store, not auto-repeats; the activity finishes later,
        // when the closing event arrives.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            StorefrontController.getInstance().closeStore();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A closing event has already unregistered an activity that it finished; one destroyed
        // otherwise, as on rotation, is unregistered here.
        if (!isFinishing()) {
            BusProvider.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void onSFClosingStore(SFClosingStoreEvent sfClosingStoreEvent) {
        BusProvider.getInstance().unregister(this);
        this.finish();
    }
}
