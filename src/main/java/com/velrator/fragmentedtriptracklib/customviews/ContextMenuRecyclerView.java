package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

/**
 * The trip list: a long-pressed row opens the list's context menu, whose items carry that row as
 * their AdapterContextMenuInfo.targetView, as a ListView's do.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    private AdapterView.AdapterContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView,
                getChildAdapterPosition(originalView), originalView.getId());
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView,
                getChildAdapterPosition(originalView), originalView.getId());
        return super.showContextMenuForChild(originalView, x, y);
    }
}
