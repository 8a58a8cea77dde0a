/*
 * Shows the items of one media group as pages of a ViewPager, one item per page. Item data is
 * loaded in blocks of 1200 through RequestDispatcher, and images are loaded through it as well.
 * The inner adapter keeps the live page views keyed by position and binds each page from
 * DataCache, falling back to a block fetch or an async thumbnail request. The fragment tracks the
 * shown page in mIndex, asks for a larger image only for that page and turns results or error
 * statuses into images or dialogs. Listeners are added in onResume, once the screen is unlocked,
 * and removed in onPause, which also cancels the current page's requests.
 */
package com.velviro.gadget.mypt.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.view.ItemViewPager;
import com.velviro.gadget.mypt.view.LocalItemPageView;

import app.broadcast.ConnectivityReceiver;
import app.broadcast.ScreenUnlockReceiver;

import api.nis.RequestDispatcher;

import java.util.ArrayList;

import app.util2.LayoutUtil;

import app.model2.MediaItem;
import app.model2.MediaObject;

/**
 * Implements every callback interface itself, so dialog, unlock, connectivity, pager and both
 * RequestDispatcher results all arrive on this instance and share mIndex, mAdapter and
 * mLastRequestedIndex.
 */
public class LocalItemBaseFragment extends Fragment
        implements MessageDialogFragment.OnDialogResultListener,
        ScreenUnlockReceiver.ScreenUnlockListener,LocalItemPageView.PageListener,
        ConnectivityReceiver.NetworkStateListener,
        ViewPager.OnPageChangeListener,
        RequestDispatcher.ItemsListener,
        ItemViewPager.CanScrollCallback,
        RequestDispatcher.ItemImageListener{

    /**
     * Attached page views sit in mViews keyed by pager position; destroyed views are parked in
     * mRemovedViews and reused by instantiateItem before any new one is inflated.
     */
    class ItemPagerAdapter extends PagerAdapter{
        private ArrayList<LocalItemPageView> mRemovedViews;
        private int mCount;
        /**
         * Set in the field initializer, so the adapter can only be built while the fragment has an
         * activity, as it does in onCreateView.
         */
        private LayoutInflater mInflater = getActivity().getLayoutInflater();
        private SparseArray<LocalItemPageView> mViews;

        public ItemPagerAdapter(){
            super();
            mViews = new SparseArray<LocalItemPageView>();
            mRemovedViews = new ArrayList<LocalItemPageView>();
        }

        /**
         * When the view has no item, it takes one from DataCache; if setItem returns null, a block
         * fetch for this index starts and binding stops until onGetItemsEnd calls updateAllViews
         * again.
         */
        private void updateView(int index, LocalItemPageView view){
            MediaItem item = view.getItem();
            if(item == null) {
                item = LocalItemBaseFragment.this.getItem(index);
                if(view.setItem(item)==null){
                    getItems(index);
                    return;
                }
            }
            // Read-only items get no image here; other items without one get the cached bitmap,
            // and a type 0 request is sent when setImage returns null.
            if(!item.isReadOnly()) {
                if (!view.hasImage()) {
                    if (view.setImage(getImage(item),0)==null)
                        getThumbnailImageAsync(item);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The item is cleared so a reused view starts empty, and the position is dropped from
            // mViews so later lookups for it return null.
            LocalItemPageView itemView = (LocalItemPageView) object;
            MediaItem item = itemView.getItem();
            if (item != null) {
                // Type 0 requests are cancelled only for views that do not show a thumbnail.
                if(!itemView.isThumbnail())
                    cancelGetThumbnailImage(item);
                itemView.setItem(null);
            }
            container.removeView(itemView);
            mViews.remove(position);
            mRemovedViews.add(itemView);
        }

        @Override
        public int getCount() {
            // Reports at least one page, so an empty group still shows a single page.
            return Math.max(1, mCount);
        }

        public MediaItem getItem(int position){
            // The key check keeps a missing position from calling getItem on null; it returns null
            // instead.
            return mViews.indexOfKey(position)>=0 ? mViews.get(position).getItem() : null;
        }

        public LocalItemPageView getView(int position) {
            return mViews.get(position);
        }

        /**
         * Linear search by equals over live pages only; a result for an item whose page was
         * destroyed finds nothing, and the callbacks then drop it.
         */
        public LocalItemPageView getView(MediaItem item){
            for(int i=0;i<mViews.size();i++){
                if(item.equals(mViews.valueAt(i).getItem()))
                    return mViews.valueAt(i);
            }
            return null;
        }

        public boolean hasNoImage(int position){
            LocalItemPageView view = getView(position);
            // False when no view exists at that position, so callers treat an unbound page as not
            // lacking an image.
            return view!=null&&!view.hasImage();
        }

        /**
         * Returns the pager position stored as the key, not the array index, or -1 when no live
         * page shows the item.
         */
        public int indexOf(MediaItem item){
            for(int i=0;i<mViews.size();i++){
                if(item.equals(mViews.valueAt(i).getItem()))
                    return mViews.keyAt(i);
            }
            return -1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LocalItemPageView itemView;
            // Only freshly inflated views get the listener; reused views still carry it from their
            // first inflation.
            if (mRemovedViews.isEmpty()) {
                itemView = (LocalItemPageView) mInflater.inflate(R.layout.local_item_page, container, false);
                itemView.setItemPageViewListener(LocalItemBaseFragment.this);
            } else {
                itemView=null;
                // The loop takes views from the end of the pool until it is empty, so itemView
                // ends as the earliest pooled view and the pool is left empty.
                for (; mRemovedViews.size() > 0; ) {
                    itemView=mRemovedViews.remove(mRemovedViews.size() - 1);
                }
            }
            mViews.put(position, itemView);
            container.addView(itemView);
            // Clearing the item first makes updateView load the item for this position instead of
            // keeping whatever the view held before.
            itemView.setItem(null);
            updateView(position,itemView);
            // The page that is already current refreshes the title and its larger image here,
            // since onPageSelected does not fire for it.
            if(position==getCurrentIndex())
                updatePage(position,false);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void setCount(int count){
            mCount=count;
            // Makes the pager read getCount again.
            notifyDataSetChanged();
        }

        public void setVisiblity(LocalItemPageView itemView,boolean visible){
            if(itemView!=null){
                itemView.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        }

        /**
         * Walks only attached pages; positions without a view are bound when instantiateItem
         * creates them.
         */
        public void updateAllViews(){
            for(int i=0;i<mViews.size();i++){
                updateView(mViews.keyAt(i),mViews.valueAt(i));
            }
        }
    }

    /**
     * The group type and id keys pick the group from DataCache in onCreate, and
     * ARGUMENT_ITEM_INDEX gives the first page shown.
     */
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";
    private static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";
    /**
     * Passed to the relogin dialog and matched in onDialogResult to trigger a logout.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 4;
    /**
     * Turned into pixels with the display density in onCreateView.
     */
    private static final int PAGE_MARGIN_IN_DIP = 30;
    /**
     * Lets showErrorDialog keep at most one offline dialog on screen.
     */
    private static final String TAG_OFFLINE_ERROR_DIALOG = "TAG_OFFLINE_ERROR_DIALOG";
    /**
     * Only dismissed here, on error results and in onPause.
     */
    private static final String TAG_PROGRESS = "TAG_PROGRESS";

    protected MediaObject mGroup;
    /**
     * The page whose larger image is loaded and whose requests are cancelled; updatePage keeps it
     * in step with the pager.
     */
    protected int mIndex;
    protected ItemViewPager mPager;
    protected ItemPagerAdapter mAdapter;
    /**
     * Start of the block fetch in flight, or -1 when none, so only one getItems request is pending
     * at a time.
     */
    private int mLastRequestedIndex = -1;

    // Shows the error dialog matching a request status code
    private void showErrorDialog(int status){
        DialogFragment df;
        String tag = null;
        // Each status picks one dialog; the dialog is then shown with a tag only for -2, and every
        // other case shows it untagged.
        switch(status) {
            case 16:
            case 108:
                df = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN),
                        this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;
            case -12:
                df = AutoDismissMessageDialogFragment.newInstance(
                        new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OVER_SPACE),
                        this, 0);
                break;
            case 366:
            case -10:
                // Statuses 366 and -10 choose their message from whether DataCache reports the
                // user as gold.
                if (DataCache.getUserInfo().isGold())
                    df = MessageDialogFragment.newInstance(
                            new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM_FOR_GOLD),
                            this, 0);
                else
                    df = MessageDialogFragment.newInstance(
                            new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM),
                            this, 0);
                break;
            case 216:
            case -8:
                df = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT),
                        this, 0);
                break;
            case 312:
                df = AutoDismissMessageDialogFragment.newInstance(
                        new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND),
                        this, 0);
                break;
            case -2:
                // Returns without showing anything while an offline dialog is already present.
                if(getParentFragmentManager().findFragmentByTag(TAG_OFFLINE_ERROR_DIALOG)!=null)
                    return;
                df = AutoDismissMessageDialogFragment.newInstance(
                        new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE),
                        this, 0);
                tag=TAG_OFFLINE_ERROR_DIALOG;
                break;
            case -9:
                df = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE),
                        this, 0);
                break;
            default:
                // Any other status picks its message from the group's service flag.
                df = AutoDismissMessageDialogFragment.newInstance(
                        new AutoDismissMessageDialogFragmentInfo(
                                mGroup.hasServiceFlag()?AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK:
                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_LOCAL),
                        this, 0);
        }
        df.show(getParentFragmentManager(),tag);
    }

    @Override
    public boolean canScroll(ItemViewPager pager, View parent, int delta) {
        // The parent is cast to LocalItemPageView, so the pager must only hold such pages; the
        // page decides whether a drag of delta may move on.
        return ((LocalItemPageView)parent).canNavigate(delta);
    }

    /**
     * Cancels the type 2, 3 and 4 requests of the page at mIndex; its type 0 request is left
     * running.
     */
    void cancelCurrentView(){
        LocalItemPageView itemView = mAdapter.getView(mIndex);
        if(itemView!=null) {
            MediaItem item = itemView.getItem();
            if (item != null) {
                cancelGetImage(item);
                cancelGetPrintImage(item);
            }
        }
    }

    void cancelGetImage(MediaItem item){
        RequestDispatcher.getInstance().cancelItemImage(item, 2, this);
        RequestDispatcher.getInstance().cancelItemImage(item, 3, this);
    }

    void cancelGetPrintImage(MediaItem item){
        RequestDispatcher.getInstance().cancelItemImage(item, 4, this);
    }

    void cancelGetThumbnailImage(MediaItem item){
        RequestDispatcher.getInstance().cancelItemImage(item, 0, this);
    }

    int getCurrentIndex(){
        // Can differ from mIndex until updatePage has run for the new position.
        return mPager.getCurrentItem();
    }

    BitmapDrawable getImage(MediaItem item){
        return DataCache.getItemBitmap(item);
    }

    void getImageAsync(MediaItem item){
        RequestDispatcher.getInstance().getItemImage(item,
                LayoutUtil.getLocalImageType(item, true), this);
    }

    protected MediaItem getItem(int index){
        return DataCache.loadItemAt(mGroup, index);
    }

    void getItems(int index){
        // Rounds down to a block start: index 2500 gives 2500/1200*1200 = 2400, so items 2400 to
        // 3599 are fetched; calls made while a fetch is pending are ignored, even for another
        // block.
        if(mLastRequestedIndex==-1){
            mLastRequestedIndex=index/1200*1200;
            RequestDispatcher.getInstance().getItems(mGroup, mLastRequestedIndex, 1200, this);
        }
    }

    void getPrintImageAsync(MediaItem item){
        RequestDispatcher.getInstance().getItemImage(item, 4, this);
    }

    void getThumbnailImageAsync(MediaItem item){
        RequestDispatcher.getInstance().getItemImage(item, 0, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group is read from DataCache by the type and id arguments.
        mGroup=DataCache.loadList(
                getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        // A saved index wins over the argument; with no saved value it falls back to mIndex, which
        // is still 0 at this point.
        mIndex=savedInstanceState!=null ? savedInstanceState.getInt(STATE_KEY_ITEM_INDEX,mIndex) :
                getArguments().getInt(ARGUMENT_ITEM_INDEX,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item, container, false);

        mPager = (ItemViewPager) view.findViewById(R.id.pager);
        mAdapter = new ItemPagerAdapter();
        // The page count comes from the group's getWidthValue, the same value the title uses.
        mAdapter.setCount(mGroup.getWidthValue());
        mPager.setAdapter(mAdapter);
        mPager
                .setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        PAGE_MARGIN_IN_DIP, getResources()
                                .getDisplayMetrics()));
        mPager.setItemViewPagerCallback(this);
        // The start page is set before the listener is added, so onPageSelected does not run for
        // it; instantiateItem calls updatePage for it instead.
        mPager.setCurrentItem(mIndex);
        mPager.addOnPageChangeListener(this);
        return view;
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int requestResult, Bundle requestData) {
        switch(requestCode){
            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                FragmentUtil.logout(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onDoubleTap(LocalItemPageView pageView, MotionEvent ev) {
    }

    @Override
    public void onGetItemImageEnd(RequestDispatcher requestDispatcher, MediaItem item, int imageType,
                               int status, BitmapDrawable drawable) {
        // Status -3 clears the whole cache before the result is handled.
        if(status==-3)
            DataCache.clearCache();
        LocalItemPageView itemPageView=mAdapter.getView(item);
        // A result for an item not on any live page is dropped.
        if(itemPageView==null)return;
        // For statuses -2, -9 and -7, a non-read-only item only hides its progress; an error
        // dialog appears only for a type 2 or 3 result that belongs to the current page while that
        // page still has no image. Read-only items fall through to the switch.
        if(status==-2
                ||status==-9
                ||status==-7){
            itemPageView.hideProgress();
            if(!item.isReadOnly()) {
                if((imageType==2
                        ||imageType==3)
                        &&item.equals(mAdapter.getItem(mPager.getCurrentItem()))
                        && mAdapter.hasNoImage(mPager.getCurrentItem())) {
                    FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                    showErrorDialog(status);
                }
                return;
            }
        }

        switch(imageType) {
            // Type 4 and the default types are applied only to the page at mIndex and never to a
            // page already showing the print image. A null result from setImage requests the same
            // type again.
            case 4:
                if(itemPageView==mAdapter.getView(mIndex) && !itemPageView.isPrint()) {
                    if(itemPageView.setImage(drawable, imageType) == null)
                        getPrintImageAsync(item);
                }
                break;
            // A thumbnail is applied to any page, but only when the page has no image yet, so it
            // never replaces an image already shown.
            case 0:
                if (!itemPageView.hasImage()) {
                    if(itemPageView.setImage(drawable, imageType) == null)
                        getThumbnailImageAsync(item);
                }
                break;
            default:
                if(itemPageView== mAdapter.getView(mIndex) && !itemPageView.isPrint()) {
                    if(itemPageView.setImage(drawable,imageType) == null)
                        getImageAsync(item);
                }
        }
    }

    @Override
    public void onGetItemsEnd(RequestDispatcher requestDispatcher, MediaObject colection, int index,
                              int pageSize, int status) {
        // Cleared first so the updateAllViews call below may start a new block fetch.
        mLastRequestedIndex=-1;
        // The error path needs the current page to be empty and mIndex inside the fetched range:
        // index 1200 with pageSize 1200 covers 1200 to 2399. Otherwise, statuses other than -2 and
        // -9 rebind all pages and reload the current item.
        if(mAdapter.hasNoImage(mPager.getCurrentItem())
                && index<=mIndex && mIndex<index+pageSize
                && (status==16
                || status==108
                || status==-2
                || status==-9)){
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            showErrorDialog(status);
        }else if(status!=-2&&status!=-9){
            updateAllViews();
            updatePage(mIndex, true);
        }
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // Regaining a network rebinds the pages; losing one changes nothing.
        if(connected)
            updateAllViews();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging and settling on a page call the pause and resume hooks for the page at mIndex.
        switch(state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                pauseCurrentView();
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                resumeCurrentView();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // DO NOTHING
    }

    @Override
    public void onPageSelected(int position) {
        updatePage(position,true);
    }

    /**
     * Hook for subclasses, called at the end of updatePage; resetItem is passed through from the
     * caller.
     */
    protected void onPageUpdated(int index, boolean resetItem){}

    @Override
    public void onPause() {
        super.onPause();
        // While attached, dispatcher callbacks stop and the progress dialog is closed; the block
        // marker is reset because the pending fetch will no longer report back.
        if(!isDetached()){
            RequestDispatcher.getInstance().removeListener(this);
            Fragment progress=getParentFragmentManager().findFragmentByTag(TAG_PROGRESS);
            if(progress!=null)
                ((ProgressDialogFragment)progress).dismissAllowingStateLoss();
            mLastRequestedIndex=-1;
        }
        ConnectivityReceiver.removeListener(this);
        ScreenUnlockReceiver.removeListener(this);
        // Runs on every pause, so larger-image and print requests of the shown page do not outlive
        // it.
        cancelCurrentView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the keyguard is locked, registration and rebinding wait until onScreenUnlock
        // arrives.
        if(!ScreenUnlockReceiver.isKeyguardLocked())
            onResumeScreenUnlock();
        else
            ScreenUnlockReceiver.addListener(this);
    }

    void onResumeScreenUnlock(){
        ConnectivityReceiver.addListener(this);
        // Rebinding after a pause sends again any request that onPause cancelled.
        updateAllViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(STATE_KEY_ITEM_INDEX, mIndex);
    }

    @Override
    public void onScale(LocalItemPageView pageView) {
        // The print image is requested while online, or offline when DataCache reports a type 4
        // copy cached.
        if(ConnectivityReceiver.isConnected()||DataCache.isThumbCached(pageView.getItem(),4))
            getPrintImageAsync(pageView.getItem());
    }

    @Override
    public void onScreenUnlock() {
        onResumeScreenUnlock();
    }

    @Override
    public void onTouchEvent(LocalItemPageView pageView, MotionEvent ev) {
    }

    void pauseCurrentView(){
        LocalItemPageView itemView = mAdapter.getView(mIndex);
        if(itemView!=null) {
            itemView.getItem();
        }
    }

    void resumeCurrentView(){
        LocalItemPageView itemView = mAdapter.getView(mIndex);
        if(itemView!=null) {
            itemView.getItem();
        }
    }

    /**
     * Rebinds every live page, then requests the larger image for the current one.
     */
    void updateAllViews(){
        mAdapter.updateAllViews();
        updateCurrentView(false);
    }

    void updateCurrentView(boolean resetItem){
        updateView(mIndex,resetItem);
    }

    /**
     * Cancels the old page's requests only when the page really changes, then updates the title
     * and the image. The title receives mIndex+1 and the group count, so index 0 shows as the
     * first page.
     */
    void updatePage(int index,boolean resetItem){
        if(mIndex!=index)
            cancelCurrentView();
        mIndex=index;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString(
                        R.string.integer_slash_integer,
                        mIndex+1,
                        mGroup.getWidthValue()));
        // Always called without reset; resetItem only reaches onPageUpdated.
        updateCurrentView(false);
        onPageUpdated(mIndex,resetItem);
    }

    /**
     * With resetItem the view's item is replaced from DataCache; a missing item starts a block
     * fetch instead.
     */
    void updateView(int index, boolean resetItem){
        LocalItemPageView itemView = mAdapter.getView(index);
        if(itemView==null) return;
        if(resetItem) itemView.setItem(getItem(index));
        MediaItem item = itemView.getItem();
        if(item==null) {
            getItems(index);
            return;
        }
        // The full image is requested only when neither it nor the print image is shown.
        if(!itemView.isFullImage()&&!itemView.isPrint()){
            getImageAsync(item);
        }
    }
}
