/*
 * Lists the albums under one rack and lets the user pick one album or several, depending on the
 * mode passed in the arguments. onCreate reads the arguments and observes the view model's result.
 * onCreateView binds the views and asks the view model to load albums. The result reaches
 * completeGetFolderAlbums, which either builds the list or shows the empty view. Selections live
 * in the view model's extras map, keyed by item id, and the click listeners, the adapter's checked
 * items and the OK handler all share that map. The list, progress bar and empty view are sized as
 * fractions of the display and resized when the orientation changes.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.adapter.AlbumSelectAdapter;
import com.velviro.gadget.mypt.data.BitmapCacheForAlbumSelect;
import com.velviro.gadget.mypt.databinding.FragmentAlbumInRackBinding;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;

import app.nis.request.BitmapLoadTask;

import java.util.HashMap;

import app.util2.ErrorDialogs;
import app.util2.RackActions;

import app.model.ApiResult;

import app.nis.request.ApiTask;

/**
 * 本棚設定画面のアルバム選択画面
 */
public class SelectAlbumInRackFragment extends AbstractSelectAlbumFragment {
    public static final String TAG = SelectAlbumInRackFragment.class.getSimpleName();
    /**
     * Read from the arguments in onCreate. RackActions.isRackAction on this value selects
     * multi-selection, and the value "uploaded_local_photos_mode" shows the duplicate checkbox.
     */
    private String selectAlbumMode;
    /**
     * Passed to viewModel.loadAlbums as the rack whose albums are listed.
     */
    private String parentRackId;
    /**
     * Created in onCreate and emptied in onDestroyView; onCacheAccess reads and writes thumbnails
     * through it.
     */
    private BitmapCacheForAlbumSelect bitmapCache;
    /**
     * Created only when the loaded album list is non-empty; the click listeners that use it are
     * attached only after it exists.
     */
    private AlbumSelectAdapter adapter;

    protected FragmentAlbumInRackBinding binding;

    private Unbinder unbinder;

    @BindView(R.id.empty_view)
    LinearLayout emptyView;
    @BindView(R.id.progress)
    ProgressBar progressBar;

    @BindView(R.id.ok_button)
    Button okButton;
    @BindView(R.id.back_button)
    Button backButton;
    /**
     * Looked up directly from the binding rather than through ButterKnife, so unbind does not
     * clear it.
     */
    private ListView mListView;

    /**
     * Set through registerEventListener; the OK button, back button and back key all call it, so
     * it must be registered before the user can press them.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * 非同期処理後のコールバック
     */
    private void completeGetFolderAlbums(ApiResult result) {
        if (getParentFragmentManager() == null) {throw new IllegalStateException();}

        // プログレスバーを非表示に
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        // A non-SUCCESS result code means the request itself failed, so no server error code is
        // examined.
        if (result.getResultCode() != ApiResult.ResultCode.SUCCESS) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            // 通信エラー発生時に表示するダイアログ
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result.getResultCode());
            setEmptyDisplay();
        } else {
            // On a successful request the server's own code decides the outcome; only "NSSCS00001"
            // builds the list.
            switch (result.getErrorCode()) {
                case "NSSCS00001":
                    // OK(成功)
                    createListView();
                    break;
                // This code and "NSERO00702" are handled identically: an album-not-found dialog,
                // then the empty display.
                case "NSERO00701":
                    // エラー 【アルバムが存在しない】
                    AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND),
                            this, 0).show(getParentFragmentManager(), null);
                    setEmptyDisplay();
                    break;
                case "NSERO00702":
                    // エラー 【アルバムが存在しない】
                    AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND),
                            this, 0).show(getParentFragmentManager(), null);
                    setEmptyDisplay();
                    break;
                // Any other server code shows the generic API error dialog named by that code.
                default:
                    // NG 通信エラー発生時のダイアログを表示
                    ErrorDialogs.showApiErrorDialogByName(this, result.getErrorCode(), 0, true);
                    setEmptyDisplay();
                    break;
            }
        }
        // Runs after every branch; the observer in onCreate ignores a null result.
        viewModel.clearResult();
    }

    /**
     * アルバム選択画面を作成
     */
    private void createListView() {
        if (getActivity() == null) {throw new IllegalStateException();}

        // A null or empty album list falls through to the empty display, so the adapter is never
        // built with no rows.
        if (viewModel.getAlbums() != null && !viewModel.getAlbums().isEmpty()) {
            // アルバムリストを作成
            adapter = new AlbumSelectAdapter(getActivity(),
                    R.layout.fragment_select_album_list_row, viewModel.getAlbums(), selectAlbumMode);
            // Restores any selection already held in extras, so rows the user checked earlier stay
            // checked.
            adapter.setCheckedItems(viewModel.getExtras());
            adapter.setCacheProvider(onCacheAccess);
            // 空表示を非表示
            emptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // ぐるぐる消す
            progressBar.setVisibility(View.GONE);

            mListView.setAdapter(adapter);

            // クリックリスナー設定
            if (RackActions.isRackAction(selectAlbumMode)) {
                mListView.setOnItemClickListener(onMultipleItemClickListener);
            } else {
                mListView.setOnItemClickListener(onSingleItemClickListener);
            }
            // ListViewの大きさを設定
            setListViewSize(getResources().getConfiguration().orientation);

        } else {
            // アルバムリストが空の場合、アルバムが存在しないことを示す画面を出す
            setEmptyDisplay();
        }
    }

    /**
     * Single selection. Tapping the checked row clears the whole selection. Tapping another row
     * removes the check marks from the attached child views, empties extras and stores only this
     * row. The type, id, count and title are read from TextViews inside the row view.
     */
    private AdapterView.OnItemClickListener onSingleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //選択されたアイテムのidを取得
            String infoRowType = String.valueOf(((TextView) view.findViewById(R.id.info_row_type)).getText());
            String infoId = String.valueOf(((TextView) view.findViewById(R.id.info_id)).getText());
            if (view.findViewById(R.id.check).getVisibility() == View.VISIBLE) {
                // 既にcheckがついているアイテムが選択された場合、checkを外す
                view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                viewModel.getExtras().clear();
                adapter.setCheckedItems(viewModel.getExtras());
            } else {
                // チェックマークを消す
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).findViewById(R.id.check).setVisibility(View.INVISIBLE);
                }
                // 選択情報を全消去
                viewModel.getExtras().clear();
                // 選択情報にアイテム情報を追加
                setSelectedItemInfo(
                        position,
                        infoRowType,
                        String.valueOf(((TextView) view.findViewById(R.id.info_item_count)).getText()),
                        String.valueOf(((TextView) view.findViewById(R.id.title)).getText()),
                        infoId);
                // チェックマークを付ける
                view.findViewById(R.id.check).setVisibility(View.VISIBLE);
            }
            changeOkButtonEnabled(okButton);
        }
    };

    /**
     * Multi-selection: each tap toggles one row. An unchecked row is added to extras and a checked
     * row is removed, both by the same id key that setSelectedItemInfo uses.
     */
    private AdapterView.OnItemClickListener onMultipleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //選択されたアイテムのidを取得
            String infoRowType = String.valueOf(((TextView) view.findViewById(R.id.info_row_type)).getText());
            String infoId = String.valueOf(((TextView) view.findViewById(R.id.info_id)).getText());
            if (view.findViewById(R.id.check).getVisibility() == View.VISIBLE) {//既にcheckがついているアイテムが選択された場合、checkを外す
                view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                viewModel.getExtras().remove(infoId);
                adapter.setCheckedItems(viewModel.getExtras());
            } else {
                view.findViewById(R.id.check).setVisibility(View.VISIBLE);
                setSelectedItemInfo(
                        position,
                        infoRowType,
                        String.valueOf(((TextView) view.findViewById(R.id.info_item_count)).getText()),
                        String.valueOf(((TextView) view.findViewById(R.id.title)).getText()),
                        infoId);
            }
            changeOkButtonEnabled(okButton);
        }
    };


    /**
     * Returns the default display size in pixels, filled in by Display.getSize.
     */
    private Point getDisplayArea() {
        if (getActivity() == null) {throw new IllegalStateException();}

        Point ret = new Point(0, 0);
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        disp.getSize(ret);
        return ret;
    }

    /**
     * The mode and rack id set here are read back in onCreate. The Bundle's capacity of 1 is only
     * an initial size and grows to hold the three entries.
     */
    public static SelectAlbumInRackFragment newInstance(String selectAlbumMode, String groupId, String rackId) {
        Bundle args = new Bundle(1);
        args.putString("select_album_mode", selectAlbumMode);
        args.putString("parent_rack_id", rackId);
        args.putString("parent_group_id", groupId);
        SelectAlbumInRackFragment fragment = new SelectAlbumInRackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setButtonEvent() {
        // OKボタン押下
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the selection map and the duplicate checkbox state, the latter as
                // ignoreDuplication.
                onItemClickListener.onOkButtonClickListener(viewModel.getExtras(), viewModel.isEnabled());
            }
        });
        // 戻るボタン押下
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is discarded before the listener is told about the back press.
                viewModel.getExtras().clear();
                onItemClickListener.onBackButtonClickListener();
            }
        });

    }

    /**
     * Besides showing the message, it clears the selection and refreshes the OK button, so an
     * empty screen cannot submit stale choices.
     */
    private void setEmptyDisplay() {
        setEmptyViewSize(getResources().getConfiguration().orientation);
        // アルバムが存在しない旨を伝えるメッセージを表示
        mListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        viewModel.getExtras().clear();
        changeOkButtonEnabled(okButton);
    }

    private void setEmptyViewSize(int orientation ){
        Point size = getDisplayArea();
        int width;
        // Integer arithmetic: a 1080-pixel-wide portrait display gives 1080*6/7 = 925; in
        // landscape, 1920 wide gives 1920*4/7 = 1097.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = size.x * 6 / 7;
        } else {
            width = size.x * 4 / 7;
        }

        emptyView.getLayoutParams().width = width;
        emptyView.requestLayout();

    }

    /**
     * The height is capped at 6/7 of the display height minus the duplicate block and button bar.
     * If every row fits, the height is the exact row total plus dividers. Example: with a
     * 1920-pixel display height (cap 1645), a 200-pixel top block and 120-pixel rows, 10 rows need
     * 1200+200=1400 and fit, giving 1200 plus 9 dividers; 15 rows need 2000, so the height becomes
     * 1445 and the list scrolls.
     */
    private void setListViewSize(int orientation) {
        int width;
        int height;
        ListView mListView = this.mListView;
        if (mListView.getAdapter() == null) {return;}

        Point size = getDisplayArea();
        int dispHeight = size.y * 6 / 7;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = size.x * 6 / 7;
        } else {
            width = size.x * 4 / 7;
        }
        View view = binding.getRoot();
        // These heights are 0 if the layout has not yet been measured.
        int top_height = view.findViewById(R.id.duplicate_block).getHeight()
                + view.findViewById(R.id.button_bar).getHeight();

        // Row 0 is measured with unconstrained specs and taken as the height of every row. Callers
        // reach this only with a non-empty adapter.
        View listItem = mListView.getAdapter().getView(0, null, mListView);
        listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int itemHeight = listItem.getMeasuredHeight();
        int listHeight = itemHeight * mListView.getCount();
        boolean canShowListView = (dispHeight >= listHeight + top_height);

        // mListViewの高さの設定
        if (!canShowListView) {
            mListView.getLayoutParams().height = (dispHeight - top_height);
        } else {
            int dividerHeight = mListView.getDividerHeight();
            mListView.getLayoutParams().height = listHeight + (dividerHeight * (mListView.getCount() - 1));
        }
        mListView.requestLayout();

        // mListViewの幅の設定
        mListView.getLayoutParams().width = width;
        mListView.requestLayout();
    }

    /**
     * Uses the same 6/7 portrait and 4/7 landscape width rule as the empty view and the list.
     */
    private void setProgressBarSize(int orientation) {
        Point size = getDisplayArea();
        int width;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = size.x * 6 / 7;
        } else {
            width = size.x * 4 / 7;
        }

        progressBar.getLayoutParams().width = width;
        progressBar.requestLayout();
    }


    /**
     * Stores one map per selected album under its item id, so selecting the same id again replaces
     * its entry. Integer.parseInt throws NumberFormatException if the row's count text is not a
     * whole number.
     */
    private void setSelectedItemInfo(int position, String rowType, String itemCount, String albumName, String itemId) {
        HashMap<String, Object> selected = new HashMap<>();
        selected.put("map_position", (Integer) position);
        selected.put("map_group_type", rowType);
        selected.put("map_group_item_count", Integer.parseInt(itemCount));
        selected.put("map_album_name", albumName);
        viewModel.getExtras().put(itemId, selected);
        adapter.setCheckedItems(viewModel.getExtras());
    }

    // orientationが変わる度に、表示中のビューのサイズを更新する
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ぐるぐるが表示されている時は、ぐるぐるのサイズを更新
        if (progressBar.getVisibility() == View.VISIBLE) {
            setProgressBarSize(newConfig.orientation);
        }
        // アルバムが存在しないとき、setEmptyViewSizeを呼び出す
        if(mListView.getCount() == 0) {
            setEmptyViewSize(newConfig.orientation);
        } else {
        // これ以外はアルバム表示中だけなのでsetListViewSizeを呼び出す
            setListViewSize(newConfig.orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode and rack id are required, so the fragment must be created through newInstance.
        if(getArguments()==null){throw new IllegalArgumentException();}

        this.bitmapCache = new BitmapCacheForAlbumSelect(getContext());

        selectAlbumMode = (String)getArguments().get("select_album_mode");
        parentRackId = (String)getArguments().get("parent_rack_id");
        // The observer is bound to the fragment's lifecycle and ignores null results.
        viewModel.getResult().observe(this, new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult apiResult) {
                Log.v(TAG + SelectAlbumInRackFragment.class.getSimpleName(), "onChanged");
                if (apiResult != null) {
                    completeGetFolderAlbums(apiResult);
                }
            }
        });
        // Drops albums left from an earlier load before onCreateView requests new ones.
        viewModel.clearAlbums();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // 定義したレイアウトをbindingに設定
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_album_in_rack, container, false);

        // bindingにviewModelのインスタンス設定
        binding.setViewModel(viewModel);
        // Lets the LiveData bound in the layout update with this fragment's lifecycle.
        binding.setLifecycleOwner(this);

        // ButterKnifeの初期化
        unbinder = ButterKnife.bind(this, binding.getRoot());

        mListView = binding.getRoot().findViewById(R.id.album_list);

        // プログレスバーを表示する
        setProgressBarSize(getResources().getConfiguration().orientation);
        emptyView.setVisibility(View.GONE);

        // すべてのアルバムを取得
        int cursorId = 0;
        // Starts loading from cursor 0; the result arrives through the observer registered in
        // onCreate.
        viewModel.loadAlbums(parentRackId, cursorId, 0);

        // Throws NullPointerException if the mode argument was missing.
        if(selectAlbumMode.equals("uploaded_local_photos_mode")) {
            CheckBox duplicateCheckBox = (CheckBox) binding.getRoot().findViewById(R.id.duplicate);
            // The checkbox starts from the view model's value, and the OK handler passes that same
            // value on.
            duplicateCheckBox.setChecked(viewModel.isEnabled());
            duplicateCheckBox.setVisibility(View.VISIBLE);
            duplicateCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewModel.setEnabled(((CheckBox)view).isChecked());
                }
            });
        }

        setButtonEvent();
        // Sets the OK button's initial state, before any album has been selected.
        changeOkButtonEnabled(okButton);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // ButterKnifeの終了処理
        unbinder.unbind();

        // Drops queued thumbnail loads and cached bitmaps with the view. The cache object itself
        // belongs to the fragment, so a recreated view reuses it empty.
        BitmapLoadTask.clearPending();
        bitmapCache.evictAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 戻るキーの処理
        binding.getRoot().setFocusableInTouchMode(true);
        binding.getRoot().requestFocus();
        binding.getRoot().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only key release is handled, so one press triggers the back action once; the
                    // down event returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) { //キーを離した時の処理
                        viewModel.getExtras().clear();
                        onItemClickListener.onBackButtonClickListener();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Must be called before the user can press OK or back, or those handlers hit a null listener.
     */
    public void registerEventListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        /**
         * OKボタンを押した時
         */
        void onOkButtonClickListener(HashMap<String, HashMap<String, Object>> map_rack_album, boolean ignoreDuplication);

        /**
         * 戻るボタンを押した時
         */
        void onBackButtonClickListener();
    }
    //================================================Adapter================================================

    private AlbumSelectAdapter.ThumbnailCache onCacheAccess = new AlbumSelectAdapter.ThumbnailCache() {
        @Override
        public Bitmap getCache(String key) {
            // A NullPointerException from the cache is swallowed, so the adapter sees null and
            // treats it as a cache miss.
            Bitmap b = null;
            try {
                b = bitmapCache.get(key);
            } catch (NullPointerException e) { }
            return b;
        }

        @Override
        public void putCache(String key, Bitmap bitmap) {
            // Stores the thumbnail under the same key that getCache looks up.
            bitmapCache.put(key, bitmap);
        }
    };
}
