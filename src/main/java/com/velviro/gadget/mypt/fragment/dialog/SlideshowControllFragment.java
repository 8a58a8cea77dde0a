/*
 * Runs a slideshow inside a full-screen, transparent, untitled dialog. onCreate reads item and
 * parent identifiers plus a slideshow type and start index from the arguments. onStart puts either
 * a book-view slideshow or a plain slideshow into the container as a child fragment. The dialog
 * closes, and the activity's action bar is shown again, when back is released or when either child
 * reports through its listener.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.fragment.MyPhotoItemBookViewSlideShowFragment;
import com.velviro.gadget.mypt.fragment.MyPhotoItemSlideShowFragment;

import album.model.AlbumList;

public class SlideshowControllFragment extends DialogFragment implements
        MyPhotoItemSlideShowFragment.OnSlideShowListener,
        MyPhotoItemBookViewSlideShowFragment.OnBookViewSlideShowListener {
    public static final String TAG = SlideshowControllFragment.class.getSimpleName();

    private static final String ARGUMENT_SLIDE_SHOW_TYPE = "ARGUMENT_SLIDE_SHOW_TYPE";
    private static final String ARGUMENT_SLIDE_SHOW_START_INDEX = "ARGUMENT_SLIDE_SHOW_START_INDEX";

    /**
     * These fields are filled from the arguments in onCreate and read in onStart to build the
     * child slideshow. The parent pair is used only by the book view.
     */
    String parentItemId;
    int parentItemsType;
    String itemId;
    int itemsType;

    int slideShowType;
    int startIndex;

    public static SlideshowControllFragment newInstance(int itemsType, String itemId, int parentItemsType, String parentItemsId, int slideShowType, int startIndex) {
        Bundle args = new Bundle(6);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemsType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemId);
        args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemsType);
        args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemsId);
        args.putInt(ARGUMENT_SLIDE_SHOW_TYPE, slideShowType);
        args.putInt(ARGUMENT_SLIDE_SHOW_START_INDEX, startIndex);
        SlideshowControllFragment fragment = new SlideshowControllFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Missing type arguments fall back to the LibraryList and Album ordinals, while missing
        // ids stay null.
        parentItemsType = args.getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.LibraryList.ordinal());
        parentItemId = args.getString("ARGUMENT_PARENT_ITEM_GROUP_ID");
        itemsType = args.getInt("ARGUMENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal());
        itemId = args.getString("ARGUMENT_ITEM_GROUP_ID");

        // A missing slideshow type or start index becomes 0. That type selects the plain
        // slideshow, and that index is its first slide.
        slideShowType = args.getInt(ARGUMENT_SLIDE_SHOW_TYPE, 0);
        startIndex = args.getInt(ARGUMENT_SLIDE_SHOW_START_INDEX, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_content_full_screen, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog fullDialog = super.onCreateDialog(savedInstanceState);
        fullDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullDialog.setContentView(R.layout.dialog_content_full_screen);
        // The transparent background and MATCH_PARENT layout make the dialog window cover the
        // whole screen with no frame.
        fullDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        fullDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled only on key release, so each press closes the dialog once.
                // Returning true keeps the dialog's own back handling from also running.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismissDialog();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return fullDialog;
    }

    /**
     * The host must be an AppCompatActivity with a support action bar, because the bar is shown
     * again before the dialog is dismissed.
     */
    private void dismissDialog() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // slide show type 3 is shown as a book view
        if (slideShowType == 3) {
            String fragmentTag = MyPhotoItemBookViewSlideShowFragment.TAG;
            // onStart runs again whenever the dialog becomes visible, and this tag check keeps a
            // second child from being added on top of the first.
            if (getChildFragmentManager().findFragmentByTag(fragmentTag) != null) return;
            // The book view receives both the parent and item identifiers. The plain slideshow
            // below receives only the item pair, plus the slideshow type.
            MyPhotoItemBookViewSlideShowFragment bookSlideShowFragment = MyPhotoItemBookViewSlideShowFragment.newInstance(null,
                    parentItemsType, parentItemId,
                    itemsType, itemId,
                    startIndex, 29);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, bookSlideShowFragment, fragmentTag)
                    .addToBackStack(null)
                    .commit();
        } else {
            String fragmentTag = MyPhotoItemSlideShowFragment.TAG;
            if (getChildFragmentManager().findFragmentByTag(fragmentTag) != null) return;
            MyPhotoItemSlideShowFragment slideShowFragment = MyPhotoItemSlideShowFragment.newInstance(null, itemsType, itemId, startIndex, slideShowType, 27);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, slideShowFragment, fragmentTag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Both child callbacks ignore their request code and position and just close the dialog.
     */
    @Override
    public void onSlideShow(int requestCode, int position) {
        dismissDialog();
    }

    @Override
    public void onBookViewSlideShow(int requestCode, int position) {
        dismissDialog();
    }
}
