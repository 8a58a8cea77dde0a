/*
 * Lists the folders and albums inside one item group so the user can pick a share source, loading
 * the list and its thumbnails through the shared ImageLoader with this activity as the listener
 * for every callback. onResume loads or refreshes the list and registers with SessionManager, and
 * onPause cancels this listener's loader work and resets the request counters. Tapping a type-12
 * group opens a nested copy of this activity (request 1), and any other group opens
 * ShareNeosAlbumActivity (request 2). A RESULT_OK from either child is passed up and this screen
 * finishes, so a stack of nested folder screens closes together.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.ItemGroupChangeListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ItemGroupThumbnailListener;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ItemSelection;
import com.velviro.gadget.mypt.util.StringUtils;
import com.velviro.gadget.mypt.util.ViewUtils;

import app.util2.ShareTargets;

public class ShareNeosFolderActivity extends ListActivity implements AccountListener, ItemGroupThumbnailListener, ItemGroupChangeListener, AlbumListLoadListener
{
    ListView listView;
    ShareNeosFolderAdapter adapter;
    ItemGroup itemGroup;
    ItemSelection itemSelection;
    /**
     * True while an updateItemGroup call is outstanding, so requestItemLoad starts only one at a
     * time.
     */
    boolean requesting;
    /**
     * Number of thumbnail loads in flight; requestMore keeps it at no more than 4.
     */
    int pendingRequests;
    /**
     * Set when a child activity is launched and cleared in onActivityResult and onResume, so
     * repeated taps start only one child.
     */
    boolean launchingActivity;
    /**
     * Read from the launching intent and passed unchanged to every child screen.
     */
    int shareServiceType;

    BitmapDrawable getThumbnail(ItemGroup itemGroup)
    {
        return ItemRepository.getThumbnail(itemGroup, true);
    }

    void bindAdapter()
    {
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Passes the count to the adapter's setItemCount. Callers pass either the selection's size or
     * 0 to empty the list.
     */
    void setHeaderCount(int headerCount)
    {
        this.adapter.setItemCount(headerCount);
    }

    @Override
    public void onAlbumLoaded(ImageLoader imageLoader, ItemGroup itemGroup, int resultCode)
    {
        switch (resultCode)
        {
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAlbumLoadProgress(ImageLoader imageLoader, ItemGroup itemGroup, int position, int prevPosition)
    {
        // Reloads from this screen's own group, not the callback's argument, then resizes the list
        // to the new count.
        this.itemSelection.reload(this.itemGroup);
        setHeaderCount(this.itemSelection.getCount());
    }

    @Override
    public void onItemGroupUpdated(ImageLoader imageLoader, ItemGroup itemGroup, ItemGroup imageItemGroup, int resultCode)
    {
        // Cleared first so requestItemLoad can start the next update, whatever the result.
        this.requesting = false;

        switch (resultCode)
        {
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            case -2:
            case -9:
                // Do nothing.
                break;
            default:
                refreshVisibleViews();
                break;
        }
    }

    @Override
    public void onThumbnailLoaded(ImageLoader imageLoader, ItemGroup itemGroup, boolean archive, int resultCode, BitmapDrawable thumbnail)
    {
        // Decremented before the result is checked, so a slot is freed for requestMore even when
        // the result is ignored.
        this.pendingRequests--;

        switch (resultCode)
        {
            case -2:
            case -9:
                // Do nothing.
                break;
            default:
                switch (resultCode)
                {
                    case -3:
                        // After result -3 the repository cache is cleared, and the thumbnail is
                        // still applied below.
                        ItemRepository.clearCache();
                        break;
                    default:
                        break;
                }
                int firstVisibleItem = this.listView.getFirstVisiblePosition();
                int lastVisibleItem = this.listView.getLastVisiblePosition();

                // Child index is position minus first visible position; with rows 10 to 14 on
                // screen, children 0 to 4 are visited. Only rows whose holder still shows the
                // loaded group get the thumbnail, since recycled rows may now show another group.
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++)
                {
                    View view = this.listView.getChildAt(i - firstVisibleItem);
                    if (itemGroup.equals(((ShareNeosFolderViewHolder) view.getTag()).itemGroup)) {
                        this.adapter.setThumbnail(i, view, thumbnail);
                    }
                }
                refreshVisibleViews();
                break;
        }
    }

    @Override
    public void onDataChanged(boolean force)
    {
        if (force) {
            refreshVisibleViews();
        }
    }

    ItemGroup getItemAt(int position)
    {
        // Adapter positions include header rows; with 2 headers, position 5 maps to selection
        // index 3.
        return this.itemSelection.getItem(position - this.adapter.getHeaderCount());
    }

    void restartApp()
    {
        // CLEAR_TOP with EXTRA_DELETE_DATA set to true sends the user back to SplashActivity, and
        // the zero transition makes the switch instant.
        startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXTRA_DELETE_DATA", true));

        overridePendingTransition(0, 0);
    }

    void requestItemLoad(ItemGroup itemGroup)
    {
        // Only one item load runs at a time. The flag is cleared by onItemGroupUpdated and onPause.
        if (!this.requesting)
        {
            ImageLoader.getInstance().updateItemGroup(this.itemGroup, itemGroup, this);
            this.requesting = true;
        }
    }

    void reload()
    {
        // The list shows no items until loadAlbums reports back through onAlbumLoadProgress.
        setHeaderCount(0);
        ImageLoader.getInstance().loadAlbums(this.itemGroup, this);
    }

    void requestMore(ItemGroup itemGroup)
    {
        // Requests beyond 4 outstanding are dropped rather than queued, so callers must ask again
        // later.
        if (this.pendingRequests < 4)
        {
            ImageLoader.getInstance().loadThumbnail(itemGroup, itemGroup.getThumbnailId(), this);
            this.pendingRequests++;
        }
    }

    void refreshVisibleViews()
    {
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        int lastVisiblePosition = this.listView.getLastVisiblePosition();

        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            // Passes each existing child as the convertView so the adapter rebinds the row in
            // place; the returned view is not used.
            this.adapter.getView(i, this.listView.getChildAt(i - firstVisiblePosition), null);
        }
    }

    void clearVisibleImages()
    {
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        int lastVisiblePosition = this.listView.getLastVisiblePosition();

        // Drops visible row drawables while the screen is stopped.
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            ((ShareNeosFolderViewHolder) this.listView.getChildAt(i - firstVisiblePosition).getTag()).imageView.setImageDrawable(null);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        this.launchingActivity = false;

        switch (requestCode)
        {
            // Request 1 is a nested folder screen and request 2 is an album screen. RESULT_OK from
            // either means the share finished, so it is passed on and this screen closes too. Any
            // other result leaves the user here.
            case 1:
            case 2:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        setResult(resultCode);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void onBackButtonClick(View view)
    {
        onBackPressed();
    }

    public void onBackPressed()
    {
        super.onBackPressed();

        // A type-12 group was opened with a horizontal slide, so it closes the same way; other
        // groups close vertically.
        switch (this.itemGroup.getType())
        {
            case 12:
                overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
                break;
            default:
                overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_neos_folder);

        Intent intent = getIntent();
        // Defaults are share service type 1 and group type 0 when the extras are absent.
        this.shareServiceType = intent.getIntExtra("EXTRA_SHARE_SERVICE_TYPE", 1);
        this.itemGroup = ItemRepository.getItemGroup(intent.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 0), intent.getStringExtra("EXTRA_ITEM_GROUP_ID"));
        this.listView = getListView();
        // The header type and id arrays are parallel arrays from the launching intent; the adapter
        // builds the header rows from them.
        this.adapter = new ShareNeosFolderAdapter(this, intent.getIntArrayExtra("EXTRA_HEADER_ITEM_GROUP_TYPES"), intent.getStringArrayExtra("EXTRA_HEADER_ITEM_GROUP_IDS"));
        this.itemSelection = new ItemSelection(this.itemGroup);

        bindAdapter();

        if (savedInstanceState != null) {
            // Restores the selection written by onSaveInstanceState.
            this.itemSelection.restoreState(savedInstanceState);
        }
    }

    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 242:
                dialog = DialogHelper.createDialog(id, this);
                break;
            case 323:
                // Only dialog 323 gets positive and negative listeners; 242 uses the helper's
                // default buttons.
                dialog = DialogHelper.createDialog(id, this, new ShareNeosFolderDialogPositiveListener(this), new DialogNegativeListener(this));
                break;
            default:
                break;
        }

        return dialog;
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Detaches the adapter before the view tree is released, so no row is bound after
        // destruction.
        this.listView.setAdapter(null);
        this.adapter = null;

        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    protected void onListItemClick(ListView parent, View view, int position, long id)
    {
        ItemGroup itemGroup = (ItemGroup) this.adapter.getItem(position);

        // A group that is not selectable shows dialog 242 and opens nothing.
        if (!itemGroup.isSelectable()) {
            DialogHelper.showDialog(242, this);
        } else {
            switch (itemGroup.getType())
            {
                case 12:
                    Intent intent = new Intent(this, ShareNeosFolderActivity.class);
                    intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", this.shareServiceType);
                    intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
                    intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
                    // The three share target extras are copied unchanged from this screen's intent
                    // so the final screen knows where to share.
                    intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
                    intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
                    intent.putExtra("EXTRA_SHARE_APP_NAME", getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.scroll_horizontally_open_enter, R.anim.scroll_horizontally_open_exit);
                    break;
                default:
                    intent = new Intent(this, ShareNeosAlbumActivity.class);
                    intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", this.shareServiceType);
                    intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
                    intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
                    intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
                    intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
                    intent.putExtra("EXTRA_SHARE_APP_NAME", getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
                    startActivityForResult(intent, 2);
                    break;
            }
        }
    }

    public void onLocalButtonClick(View view)
    {
        Intent intent = new Intent(this, ShareLocalFolderActivity.class);
        intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", this.shareServiceType);
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
        intent.putExtra("EXTRA_SHARE_APP_NAME", getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
        startActivity(intent);

        // Finishing with RESULT_OK makes a parent ShareNeosFolderActivity, which sees request 1
        // with RESULT_OK, close as well.
        setResult(Activity.RESULT_OK);
        finish();

        overridePendingTransition(0, 0);
    }

    protected void onPause()
    {
        super.onPause();

        // Cancels all work for this listener. The flags are reset because cancelled requests may
        // not call back to clear them.
        ImageLoader.getInstance().cancel(this);
        this.requesting = false;
        this.pendingRequests = 0;

        SessionManager.unregister(this);
    }

    protected void onResume()
    {
        super.onResume();

        // The first matching check picks the page id, so the order of the branches decides the
        // result for a package that matches more than one.
        String packageName = getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME");
        if (StringUtils.isMailPackage(packageName))
        {
            Analytics.trackPage(24);
        }
        else if (StringUtils.isMessagingPackage(packageName))
        {
            Analytics.trackPage(25);
        }
        else if (ShareTargets.isFacebook(packageName))
        {
            Analytics.trackPage(26);
        }
        else if (ShareTargets.isTwitter(packageName))
        {
            Analytics.trackPage(27);
        }
        else if (StringUtils.isMixiPackage(packageName))
        {
            Analytics.trackPage(28);
        }
        else if (ShareTargets.isGooglePlus(packageName))
        {
            Analytics.trackPage(29);
        }
        else
        {
            Analytics.trackPage(30);
        }

        this.launchingActivity = false;

        // Three cases: an unloaded group is fetched again; a stale row count is corrected (for
        // example 7 rows minus 2 headers is 5, so a selection of 6 triggers a resize); otherwise
        // the visible rows are only rebound.
        if (!this.itemGroup.isLoaded())
        {
            reload();
        }
        else if (this.itemSelection.getCount() != this.adapter.getCount() - this.adapter.getHeaderCount())
        {
            setHeaderCount(this.itemSelection.getCount());
        }
        else
        {
            refreshVisibleViews();
        }

        // Registered as AccountListener only while resumed; onPause unregisters it.
        SessionManager.register(this);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        this.itemSelection.saveState(outState);
    }

    protected void onStop()
    {
        super.onStop();
        // Called after super so rows stay in place until the activity is fully hidden.
        clearVisibleImages();
    }

    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Only one child activity is launched until its result comes back.
        if ((!this.launchingActivity) && (!isFinishing()))
        {
            this.launchingActivity = true;
            super.startActivityForResult(intent, requestCode);
        }
    }
}
