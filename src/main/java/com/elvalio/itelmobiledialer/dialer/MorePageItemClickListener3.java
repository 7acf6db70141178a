package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/**
 * Same handling as MorePageItemClickListener: the action of the item at the captured position.
 */
public final class MorePageItemClickListener3 implements View.OnClickListener {
    public final MorePageActivity.ItemAdapter adapter;
    public final int position;

    public MorePageItemClickListener3(MorePageActivity.ItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        MorePageActivity.ItemAdapter adapter = this.adapter;
        int position = this.position;

        MorePageActivity.handleItemClick(adapter.activity, adapter.items.get(position).action);
    }
}
