/*
 * Builds a full-width popup menu that sits just above a conversation's bottom bar and is opened
 * and closed by the bar's plus button. Its buttons start voice recording, take a camera picture,
 * pick a photo, or open a file picker. onCreateView inflates the popup and wires every button, so
 * dismiss and onBackKeyPressed depend on it having run first. The plus button's icon shows the
 * popup state: it switches to the selected image when the popup opens, and the dismiss listener
 * restores the plain image however the popup closes.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garvelin.R;
import com.garvelin.components.image.ImagePick;
import com.garvelin.components.image.PictureCallBackInterface;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.explorer.TabView.TabActivity;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.ContextUtils;

public class PlusWindow {

    private BubblyFragment mFragment;
    private BubblyActivity mBubblyActivity;
    private ImagePick mImagePick;
    private ImageButton mButtonPlus;
    /**
     * Assigned only in onCreateView; dismiss and onBackKeyPressed dereference it without a null
     * check.
     */
    private PopupWindow mPlusWindow;
    private Button mButtonCamera;
    private Button mButtonPhoto;
    private LinearLayout mPlusLayout;
    private String cameraFile;


    /**
     * Keeps the fragment for starting pickers and activities for result, and its activity for
     * resources and system services.
     */
    public PlusWindow(BubblyFragment fragment) {
        super();
        mFragment = fragment;
        mBubblyActivity = fragment.getBubblyActivity();
    }

    public void onCreateView(LayoutInflater inflater, ViewGroup container, final ViewGroup bottomBar, final BubblyFragment fragment, final String conversationId, ImagePick mImagePick, final PictureCallBackInterface pictureCallback) {

        final View plusWindowView = inflater.inflate(R.layout.plus_window, container, false);
        this.mImagePick = mImagePick;

        //measure the view size to calculate the coordination of the pop up window
        plusWindowView.measure(0, 0);
        // measure(0, 0) passes an UNSPECIFIED spec on both axes, so getMeasuredHeight is the
        // layout's natural height; that height sizes the popup here and is reused for its y
        // position. The width is the full screen, and the final true makes the popup focusable.
        mPlusWindow = new PopupWindow(plusWindowView, ContextUtils.getScreenWidth(), plusWindowView.getMeasuredHeight(), true);

        // With a background set and outside touches enabled, a touch outside the popup dismisses
        // it, which runs the listener below.
        mPlusWindow.setBackgroundDrawable(mBubblyActivity.getResources().getDrawable(R.drawable.transparent));
        mPlusWindow.setOutsideTouchable(true);
        // Runs on every dismissal, including outside touches and the back key, so the plus icon
        // never stays in its selected state after the popup closes.
        mPlusWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mButtonPlus.setImageResource(R.drawable.plus_button);
            }
        });


        mPlusLayout = (LinearLayout) plusWindowView.findViewById(R.id.plusWindowLayout);
        onBackKeyPressed();

        // initial to click button plus will pop up a window
        mButtonPlus = (ImageButton) bottomBar.findViewById(R.id.post_bottom_btn_plus);
        // Each tap hides the soft keyboard, then toggles the popup: it closes the popup if it is
        // showing, otherwise opens it.
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide soft keyboard
                InputMethodManager imm = (InputMethodManager) mBubblyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mButtonPlus.getWindowToken(), 0);
                if (mPlusWindow.isShowing()) {
                    mPlusWindow.dismiss();
                    mButtonPlus.setImageResource(R.drawable.plus_button);
                } else {
                    showStickerWindow();
                }

            }


            private void showStickerWindow() {
                // y position that places the pop up window just above the bottom bar
                int softKeyboardHeight = ContextUtils.getScreenHeight() - bottomBar.getHeight() - plusWindowView.getMeasuredHeight();
                mPlusWindow.showAtLocation(bottomBar, Gravity.NO_GRAVITY, 0, softKeyboardHeight);
                mButtonPlus.setImageResource(R.drawable.mbar_options_selected_btn);

            }
        });

        //Voice Effect
        Button mButtonVoice = (Button) plusWindowView.findViewById(R.id.voice_effect_button);
        // Closes the popup before launching voice recording for the given conversation, with the
        // fragment passed to onCreateView as the caller.
        mButtonVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mPlusWindow.dismiss();
                RecordVoiceActivity.startRecord(mBubblyActivity, fragment, conversationId, null, null, true);

            }
        });

        //Camera
        mButtonCamera = (Button) plusWindowView.findViewById(R.id.camera_select_button);
        // Camera and photo both go to the ImagePick stored above, with mFragment as the receiver
        // and the callback passed to onCreateView.
        mButtonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera(pictureCallback);
            }
        });

        //Photo
        mButtonPhoto = (Button) plusWindowView.findViewById(R.id.photo_select_button);
        mButtonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto(pictureCallback);
            }
        });

        //File
        Button mButtonFile = (Button) plusWindowView.findViewById(R.id.file_select_button);
        // The file button is shown only when theme.getCloseGroup() is true. Its click handler is
        // attached either way.
        if (theme.getCloseGroup()) {
            mButtonFile.setVisibility(View.VISIBLE);
        } else {
            mButtonFile.setVisibility(View.GONE);
        }
        mButtonFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mPlusWindow.dismiss();
                Intent filePickerIntent = new Intent(mFragment.getActivity(), TabActivity.class);
                // Started through the fragment, so the picker's result comes back to that
                // fragment's onActivityResult with request code 101, which that handler has to
                // match.
                mFragment.startActivityForResult(filePickerIntent, 101);
            }
        });
    }

    /**
     * Requires onCreateView to have run, since mPlusWindow is created there.
     */
    public void dismiss() {
        mPlusWindow.dismiss();
    }

    private void selectPhoto(PictureCallBackInterface pictureCallback) {
        mImagePick.selectPhoto(mFragment, pictureCallback, null, false);
    }

    private void openCamera(final PictureCallBackInterface pictureCallback) {
        mImagePick.openCamera(mFragment, pictureCallback, null, false);
    }

    /**
     * Returns true only when the popup was open and has just been closed, so the caller can
     * consume the back key. It returns false and changes nothing otherwise.
     */
    public boolean onBackKeyPressed() {
        boolean isConsume = false;
        if (mPlusWindow.isShowing()) {
            isConsume = true;
            mPlusWindow.dismiss();
            mButtonPlus.setImageResource(R.drawable.plus_button);
        }

        return isConsume;
    }


}
