/*
 * Shows a list of albums and racks and lets the user pick from it, with the behaviour set by a
 * mode string passed in the fragment arguments. onCreate reads the mode and observes the view
 * model's ApiResult. onCreateView, and onHiddenChanged when the fragment is shown again, start
 * loading: either directly through viewModel.loadLibraries, or first through
 * RequestDispatcher.getItemGroupInfo, whose callback onGetItemGroupInfoEnd then loads the
 * libraries. A non-null result reaches completeGetRootLibrary, which either builds the list with a
 * click listener chosen by mode or shows the empty view. Selections live in viewModel.getExtras()
 * keyed by item id, and OK hands that map and the duplicate flag to the registered
 * OnItemClickListener.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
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

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.adapter.AlbumSelectAdapter;
import com.velviro.gadget.mypt.data.BitmapCacheForAlbumSelect;
import com.velviro.gadget.mypt.databinding.FragmentAlbumAndRackBinding;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.nis.request.BitmapLoadTask;

import api.nis.RequestDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.ErrorDialogs;
import app.util2.DebugLog;

import app.model.ApiResult;


import app.model2.MediaObject;

/*
 * アルバムと仮想棚の選択ダイアログ
 */
public class SelectAlbumAndRackFragment extends AbstractSelectAlbumFragment implements RequestDispatcher.ItemGroupInfoListener {

    public static final String TAG = SelectAlbumAndRackFragment.class.getSimpleName();

    /*
     * 選択アルバムモード
     *  ・add_album_to_rack_from_album_list_in_rack_mode  : 仮想棚内のアルバムリストから仮想棚を作成するモード
     *  ・add_album_to_rack_from_create_rack_mode  : 新規の仮想棚を作成時にアルバムを選択するモード
     *  ・add_album_to_rack_from_add_to_folder_mode  :フォルダにアルバムまたは仮想棚を追加するためにアルバムを選択するモード
     *  ・move_to_rack_mode : 仮想棚にアルバムを移動するモード
     *  ・move_to_other_rack_mode : 他の仮想棚にアルバムを移動するモード
     *  ・uploaded_local_photos_mode : 画像をアップロードする際にアルバムを選択するモード
     *  ・add_to_album_from_shared_album_photos_mode  : 共有アルバムに写真を追加するためにアルバムを選択するモード
     */
    private String selectAlbumMode;

    protected FragmentAlbumAndRackBinding binding;
    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    private ListView mListView;

    /**
     * Replaced on every createListView; the row click listeners call setCheckedItems on it, so
     * they depend on a list having been built first.
     */
    private AlbumSelectAdapter adapter;
    /**
     * Created in onCreate and reached by the adapter only through onCacheAccess; it is emptied
     * when the view is destroyed and each time the fragment is shown again.
     */
    private BitmapCacheForAlbumSelect bitmapCache;

    /**
     * Set through registerEventListener; the back key, OK, cancel and rack clicks call it without
     * a null check, so it must be registered before the user can interact.
     */
    private OnItemClickListener onItemClickListener;

    @BindView(R.id.empty_view)
    LinearLayout emptyView;

    @BindView(R.id.progress)
    ProgressBar progressBar;

    @BindView(R.id.ok_button)
    Button okButton;

    @BindView(R.id.cancel_button)
    Button cancelButton;

    /**
     * Packs the mode and parent group id into the arguments; onCreate throws when arguments are
     * missing, so instances should come from here. The capacity of 2 matches the two keys stored.
     */
    public static SelectAlbumAndRackFragment newInstance (String selectAlbumMode, String parentGroupId) {
        final int tailInitialCapacity = 2;
        Bundle args = new Bundle(tailInitialCapacity);
        args.putString("select_album_mode", selectAlbumMode);
        args.putString("parent_group_id", parentGroupId);
        final SelectAlbumAndRackFragment dialog = new SelectAlbumAndRackFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_album_and_rack, container, false);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);
        // Must run before the bound fields are used: setProgressBarSize and emptyView just below
        // would otherwise dereference null.
        unbinder = ButterKnife.bind(this, binding.getRoot());

        mListView = binding.getRoot().findViewById(R.id.album_list);

        setProgressBarSize(getResources().getConfiguration().orientation);

        emptyView.setVisibility(View.GONE);

        //ローカル写真のアップロード時と共有アルバムからの追加時は先にグループの情報を取得
        //その他はライブラリ情報を取得
        if ((selectAlbumMode.equals("uploaded_local_photos_mode")) || (selectAlbumMode.equals("add_to_album_from_shared_album_photos_mode"))) {
            // The dispatcher answers through onGetItemGroupInfoEnd, which calls loadLibraries on
            // success, so both branches end in the result observer registered in onCreate.
            getItemGroupInfo();
        } else {
            viewModel.loadLibraries(0, 0);
        }

        //重複オプションの表示
        if(selectAlbumMode.equals("uploaded_local_photos_mode")){
            CheckBox check = binding.getRoot().findViewById(R.id.duplicate);
            check.setVisibility(View.VISIBLE);
            // The checkbox mirrors viewModel.isEnabled(), and that same flag is passed as
            // duplicateFlg when OK is pressed.
            check.setChecked(viewModel.isEnabled());
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewModel.setEnabled(((CheckBox)v).isChecked());
                }
            });
        }

        setButtonEvent();
        // The OK button state is recomputed here and again after every list, empty-view or
        // selection change in this class.
        changeOkButtonEnabled(okButton);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated (final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root must be focusable and focused so that its key listener receives the back key.
        binding.getRoot().setFocusableInTouchMode(true);
        binding.getRoot().requestFocus();

        binding.getRoot().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_UP is consumed and routed to cancel; ACTION_DOWN returns false so
                // the press is not handled twice.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onItemClickListener.onCancelButtonClickListener();
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required because the mode is read from them just below.
        if (getArguments() == null) {
            throw new IllegalArgumentException();
        }

        bitmapCache = new BitmapCacheForAlbumSelect(getContext());
        // onCreateView and onHiddenChanged call equals on this value, so a missing mode argument
        // would cause a NullPointerException there.
        selectAlbumMode = (String) getArguments().get("select_album_mode");

		// Tied to the fragment lifecycle; null values are skipped, so only an actual ApiResult
		// builds the list or shows an error.
		viewModel.getResult().observe(this, new Observer<ApiResult>() {
	        @Override
	        public void onChanged(@Nullable ApiResult apiResult) {
	        	Log.v(TAG, "onChanged_1");
	        	if (apiResult == null) {
	        		// 初回表示時は通ってほしくない
	        		return;
				}

	        	completeGetRootLibrary(apiResult);
	        }
		});
		// Starts from an empty library list before the first load begins in onCreateView.
		viewModel.clearLibraries();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the four bound views are null.
        unbinder.unbind();

        // Pending thumbnail loads are dropped and cached bitmaps evicted so they do not outlive
        // the list that showed them.
        BitmapLoadTask.clearPending();
        bitmapCache.evictAll();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // On re-show, the observer removed when the fragment was hidden is registered again. The
        // view then returns to a loading state (progress visible, list and empty view gone),
        // libraries and thumbnails are cleared, and the same load path as onCreateView runs.
        if (hidden == false) {
            viewModel.getResult().observe(this, new Observer<ApiResult>() {
                @Override
                public void onChanged(@Nullable ApiResult apiResult) {
                    Log.v(TAG, "onChanged_2");
                    if (apiResult == null) {
                        // 初回表示時は通ってほしくない
                        return;
                    }
                    completeGetRootLibrary(apiResult);
                }
            });
            setProgressBarSize(getResources().getConfiguration().orientation);
            progressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            viewModel.clearLibraries();
            bitmapCache.evictAll();

            //ローカル写真のアップロード時と共有アルバムからの追加時は先にグループの情報を取得
            //その他はライブラリ情報を取得
            if ((selectAlbumMode.equals("uploaded_local_photos_mode")) || (selectAlbumMode.equals("add_to_album_from_shared_album_photos_mode"))) {
                getItemGroupInfo();
            } else {
                viewModel.loadLibraries(0, 0);
            }

            if(selectAlbumMode.equals("uploaded_local_photos_mode")) {
                CheckBox check = binding.getRoot().findViewById(R.id.duplicate);
                check.setVisibility(View.VISIBLE);
                check.setChecked(viewModel.isEnabled());
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewModel.setEnabled(((CheckBox)v).isChecked());
                    }
                });
            }

            changeOkButtonEnabled(okButton);
        } else {
            // While hidden, no observer is attached, so results delivered meanwhile are not turned
            // into list updates; this also removes the onCreate observer, and the re-show branch
            // above adds a fresh one.
            viewModel.getResult().removeObservers(this);
        }
    }

    /*
     * 選択結果の通知先
     */
    public interface OnItemClickListener {
        /**
         * albumInfo is keyed by item id; each value holds map_position, map_group_type,
         * map_group_item_count (Integer) and map_album_name, as filled in by setSelectedItemInfo.
         */
        void onOkButtonClickListener(HashMap<String, HashMap<String, Object>> albumInfo, boolean duplicateFlg);
        void onCancelButtonClickListener();
        /**
         * Receives the current mode and the id read from the clicked rack row.
         */
        void onRackClick(String select_mode, String group_id);
    }

    public void registerEventListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Used for empty data and for every error path; it also drops any selection so OK cannot
     * submit items that are no longer shown.
     */
    private void setEmptyDisplay() {
        setEmptyViewSize(getResources().getConfiguration().orientation);
        mListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        viewModel.getExtras().clear();
        changeOkButtonEnabled(okButton);
    }

    /**
     * Routes a load result: a non-SUCCESS result code shows an error dialog and the empty view.
     * With SUCCESS, only the error code "NSSCS00001" builds the list; any other code shows an API
     * error dialog by that name and the empty view. The progress dialog tagged "TAG_PROGRESS" is
     * dismissed first in every case.
     */
    private void completeGetRootLibrary(ApiResult result) {
        if (getParentFragmentManager() == null) {
            throw new IllegalStateException();
        }

        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");

        if (result.getResultCode() != ApiResult.ResultCode.SUCCESS) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result.getResultCode());
            setEmptyDisplay();
            viewModel.clearResult();
            return;
        }

        // A SUCCESS result code alone is not enough; the error code string decides between list
        // and error.
        switch (result.getErrorCode()) {
            case "NSSCS00001":
                createListView();
                break;

            default:
                ErrorDialogs.showApiErrorDialogByName(this, result.getErrorCode(), 0, true);
                setEmptyDisplay();
                break;
        }
        // Reached after both code branches. A non-SUCCESS status clears the result before it
        // returns earlier.
        viewModel.clearResult();
    }

    /**
     * ライブラリリスト作成
     */
    private void createListView() {
        if (getActivity() == null) {
            throw new IllegalStateException();
        }

        // A null or empty list shows the empty view and returns before an adapter is set, so
        // setListViewSize is never reached in that case.
        List<?> libraries = viewModel.getLibraries();
        if (libraries == null || libraries.isEmpty()) {
            DebugLog.logDebug(this, "createListView() libraries is empty");
            setEmptyDisplay();
            return;
        }

        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
        }

        adapter = new AlbumSelectAdapter(getActivity(), R.layout.fragment_select_album_list_row, libraries, this.selectAlbumMode);
        // The adapter gets the current selection map so rows drawn later show their check state.
        adapter.setCheckedItems(viewModel.getExtras());
        adapter.setCacheProvider(onCacheAccess);

        mListView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        mListView.setAdapter(adapter);

        // Maps the mode to a listener. For example, "move_to_other_rack_mode" gives 1 and so
        // onRackItemClickListener, while "uploaded_local_photos_mode" and
        // "add_to_album_from_shared_album_photos_mode" match no case, stay at -1 and get
        // onSingleItemClickListener.
        int listener_mode = -1;

        switch (selectAlbumMode){
            case "add_album_to_rack_from_album_list_in_rack_mode":
                listener_mode = 0;
                break;

            case "add_album_to_rack_from_create_rack_mode":
                listener_mode = 2;
                break;

            case "add_album_to_rack_from_add_to_folder_mode":
                listener_mode = 3;
                break;

            case "move_to_rack_mode":
                listener_mode = 4;
                break;

            case "move_to_other_rack_mode":
                listener_mode = 1;
                break;

        }

        AdapterView.OnItemClickListener listener;
        switch (listener_mode){
            case 0:
            case 2:
            case 3:
                listener = onMultipleItemClickListener;
                break;
            case 1:
            case 4:
                listener = onRackItemClickListener;
                break;
            default:
                listener = onSingleItemClickListener;
        }
        // Modes 0, 2 and 3 allow several albums, modes 1 and 4 allow one row of any type, and all
        // other modes allow one album, with racks opening through onRackClick.
        mListView.setOnItemClickListener(listener);

        changeOkButtonEnabled(okButton);
        // Called after setAdapter because setListViewSize returns early when the list has no
        // adapter.
        setListViewSize(getResources().getConfiguration().orientation);
    }

    private AlbumSelectAdapter.ThumbnailCache onCacheAccess = new AlbumSelectAdapter.ThumbnailCache() {
        @Override
        public Bitmap getCache (final String key) {
            // Any NullPointerException raised during the lookup is turned into a cache miss, and
            // the caller receives null.
            try {
                return bitmapCache.get(key);
            } catch (NullPointerException e) {
                return null;
            }
        }

        @Override
        public void putCache (final String key, final Bitmap thumbnail) {
            bitmapCache.put(key, thumbnail);
        }
    };

    /**
     * Single choice. The row type and id are read from the row's info_row_type and info_id
     * TextViews. Clicking an album toggles its check and keeps at most one entry in the selection
     * map. Clicking a rack selects nothing; it clears the selection and forwards the rack id to
     * onRackClick.
     */
    private AdapterView.OnItemClickListener onSingleItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

            String group_type = String.valueOf(((TextView) view.findViewById(R.id.info_row_type)).getText());
            String item_id = String.valueOf(((TextView) view.findViewById(R.id.info_id)).getText());
            if (!group_type.equals("rack")) {
                // アルバムを選択した場合

                if (view.findViewById(R.id.check).getVisibility() == View.VISIBLE) {
                    // 選択を外す場合
                    view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                    viewModel.getExtras().clear();
                    adapter.setCheckedItems(viewModel.getExtras());
                } else {
                    // 選択する場合
                    // 仮想棚が先頭にあるので、仮想棚以外を変更対象とする
                    for (int i  = 0; i < parent.getChildCount(); i++) {
                        // 仮想棚以外
                        if (!String.valueOf(((TextView) parent.getChildAt(i).findViewById(R.id.info_row_type)).getText()).equals("rack")) {
                            // getChildCount covers only the row views currently attached to the
                            // list, so off-screen rows are reset through adapter.setCheckedItems
                            // rather than here.
                            parent.getChildAt(i).findViewById(R.id.check).setVisibility(View.INVISIBLE);
                        }
                    }
                    viewModel.getExtras().clear();
                    setSelectedItemInfo(
                            position,
                            group_type,
                            String.valueOf(((TextView) view.findViewById(R.id.info_item_count)).getText()),
                            String.valueOf(((TextView) view.findViewById(R.id.title)).getText()),
                            item_id);

                    view.findViewById(R.id.check).setVisibility(View.VISIBLE);
                }
            } else {
                // 仮想棚を選択した場合
                if (group_type.equals("rack")) {
                    viewModel.getExtras().clear();
                    onItemClickListener.onRackClick(selectAlbumMode, item_id);
                }
            }
            changeOkButtonEnabled(okButton);
        }
    };

    /**
     * Single choice over every row type, racks included, so every visible check is cleared before
     * the clicked row is marked.
     */
    private  AdapterView.OnItemClickListener onRackItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

            String group_type = String.valueOf(((TextView) view.findViewById(R.id.info_row_type)).getText());
            String item_id = String.valueOf(((TextView) view.findViewById(R.id.info_id)).getText());
            if (view.findViewById(R.id.check).getVisibility() == View.VISIBLE) {
                // 選択を外す場合
                view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                viewModel.getExtras().clear();
                adapter.setCheckedItems(viewModel.getExtras());
            } else {
                // 選択する場合
                for (int i  = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).findViewById(R.id.check).setVisibility(View.INVISIBLE);
                }
                viewModel.getExtras().clear();
                setSelectedItemInfo(
                        position,
                        group_type,
                        String.valueOf(((TextView) view.findViewById(R.id.info_item_count)).getText()),
                        String.valueOf(((TextView) view.findViewById(R.id.title)).getText()),
                        item_id);
                view.findViewById(R.id.check).setVisibility(View.VISIBLE);
            }
            changeOkButtonEnabled(okButton);
        }
    };

    /**
     * Multiple choice: unchecking removes just that id from the selection map, and checking adds
     * it, so entries build up across clicks.
     */
    private AdapterView.OnItemClickListener onMultipleItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

            String group_type = String.valueOf(((TextView) view.findViewById(R.id.info_row_type)).getText());
            String item_id = String.valueOf(((TextView) view.findViewById(R.id.info_id)).getText());
            if (view.findViewById(R.id.check).getVisibility() == View.VISIBLE) {
                // 選択を外す場合
                view.findViewById(R.id.check).setVisibility(View.INVISIBLE);
                viewModel.getExtras().remove(item_id);
                adapter.setCheckedItems(viewModel.getExtras());
            } else {
                // 選択する場合
                view.findViewById(R.id.check).setVisibility(View.VISIBLE);
                setSelectedItemInfo(
                        position,
                        group_type,
                        String.valueOf(((TextView) view.findViewById(R.id.info_item_count)).getText()),
                        String.valueOf(((TextView) view.findViewById(R.id.title)).getText()),
                        item_id);
            }
            changeOkButtonEnabled(okButton);
        }
    };

    /**
     * 選択されたItemの情報をViewModelに保持
     */
    private void setSelectedItemInfo (int position, String group_type, String group_item_count, String album_name ,String item_id) {

        HashMap<String, Object> item = new HashMap<>();
        item.put("map_position", position);
        item.put("map_group_type", group_type);
        // The item count text must be a decimal integer, or parseInt throws NumberFormatException.
        item.put("map_group_item_count", Integer.parseInt(group_item_count));
        item.put("map_album_name", album_name);

        // Keyed by item id, so storing the same id again replaces its earlier entry.
        viewModel.getExtras().put(item_id,item);

        // Passing the map to the adapter lets recycled or off-screen rows redraw with the right
        // check state.
        adapter.setCheckedItems(viewModel.getExtras());
    }

    private void setButtonEvent() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Hands over the selection map and the duplicate flag set by the checkbox.
                onItemClickListener.onOkButtonClickListener(viewModel.getExtras(), viewModel.isEnabled());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                onItemClickListener.onCancelButtonClickListener();
            }
        });
    }

    private void setProgressBarSize(int orientation){
        Point area = getDisplayArea();
        // Multiplying before the integer division keeps precision: a 1080-pixel portrait width
        // gives 6480 / 7 = 925, and a 1920-pixel landscape width gives 7680 / 7 = 1097.
        int listWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? area.x * 6 / 7 : area.x * 4 / 7;
        progressBar.getLayoutParams().width = listWidth;
        progressBar.requestLayout();
    }

    private void setEmptyViewSize (int orientation) {
        Point area = getDisplayArea();
        int listWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? area.x * 6 / 7 : area.x * 4 / 7;
        emptyView.getLayoutParams().width = listWidth;
        emptyView.requestLayout();
    }

    // リストの高さと幅を画面サイズに合わせて調整する
    private void setListViewSize (int orientation) {
        if (getActivity() == null) {
            throw new IllegalStateException();
        }
        if (this.mListView.getAdapter() == null) {
            return;
        }

        Point area = getDisplayArea();
        // For example, a display height of 1920 gives 11520 / 7 = 1645.
        int listHeight = area.y * 6 / 7;
        int listWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? area.x *6 / 7 : area.x * 4 / 7;
        // getHeight returns 0 for a view that has not been laid out yet, and the size computed
        // below then ignores that block.
        int duplicateHeight = binding.getRoot().findViewById(R.id.duplicate_block).getHeight();
        int buttonBarHeight = binding.getRoot().findViewById(R.id.button_bar).getHeight();

        // Builds a detached first row only to measure its natural height; it is not added to the
        // list.
        View item = mListView.getAdapter().getView(0, null, this.mListView);
        item.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int itemRow = item.getMeasuredHeight();
        int contentHeight = itemRow * this.mListView.getCount();

        // Example with a list height of 1645, a button bar of 150 and no duplicate block. With 20
        // rows of 100, 2000 + 150 exceeds 1645, so the list is capped at 1495 and scrolls. With 5
        // rows, the height is 500 plus 4 divider heights.
        if (listHeight < contentHeight + duplicateHeight + buttonBarHeight) {
            this.mListView.getLayoutParams().height = listHeight - duplicateHeight - buttonBarHeight;
        } else {
            int dividerHeight = mListView.getDividerHeight();
            int contentviewHeight = contentHeight + dividerHeight * (this.mListView.getCount() - 1);
            this.mListView.getLayoutParams().height = contentviewHeight;
        }
        this.mListView.requestLayout();

        this.mListView.getLayoutParams().width = listWidth;
        this.mListView.requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;

        // The progress bar is resized only while it is visible.
        if (progressBar.getVisibility() == View.VISIBLE) {
            setProgressBarSize(orientation);
        }

        // getCount is 0 both with no adapter and with an empty one, and in either case only the
        // empty view is resized.
        if (mListView.getCount() != 0) {
            setListViewSize(orientation);
        } else {
            setEmptyViewSize(orientation);
        }
    }

    private void getItemGroupInfo() {

        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        // Passes null as the first argument and the items from DataCache.getAllItems(), with this
        // fragment as the listener whose onGetItemGroupInfoEnd receives the result.
        dispatcher.getItemGroupInfo(null, DataCache.getAllItems(), this);
    }

    @Override
    public void onGetItemGroupInfoEnd (RequestDispatcher dispatcher, MediaObject rootGroup, MediaObject groupInfo, int resultCode) {

        // A resultCode of 0 continues to the library load, whose result then reaches
        // completeGetRootLibrary; any other code shows an error dialog for that code and the empty
        // view.
        if (resultCode == 0) {
            viewModel.loadLibraries(0, 0);
        } else {
            ErrorDialogs.showErrorDialogForCode(getActivity(), getParentFragmentManager(), resultCode);
            setEmptyDisplay();
        }
    }

    /**
     * Returns the default display size in pixels; every sizing method above depends on it and so
     * needs an attached activity.
     */
    private Point getDisplayArea() {
        if (getActivity() == null) {
            throw new IllegalStateException();
        }

        Point displayArea = new Point(0, 0);
        getActivity().getWindowManager().getDefaultDisplay().getSize(displayArea);

        return displayArea;
    }

}
