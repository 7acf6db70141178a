/*
 * On a tap, it fetches the adapter's item at the position captured when the listener was built and
 * sends that item's action, with the adapter's activity, to handleItemClick.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public final class MorePageItemClickListener implements View.OnClickListener {
    public final MorePageActivity.ItemAdapter adapter;
    public final int position;


    public MorePageItemClickListener(MorePageActivity.ItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        MorePageActivity.handleItemClick(adapter.activity, adapter.items.get(position).action);
    }
}
