/*
 * Sizes the player's TextureView to the full display and toggles between two layouts from a
 * button. STRETCH leaves the scale at 1, so the video fills the whole screen. SCALE computes
 * horizontal and vertical factors that restore the video's aspect ratio and normalizes the larger
 * one to 1. It applies them around the screen center, so the picture is centered with bars on the
 * shorter side. The constructor starts in SCALE, and each press moves to the next enum constant
 * and swaps the button icon.
 */
package com.dorlero.android.lib.doyacmediaplayer.ui;

import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorlero.android.lib.doyacmediaplayer.R;

public class VideoLayoutController {
    private static final String TAG = "VideoLayoutController";

    /**
     * The order of the constants sets the toggle order used by nextLayout.
     */
    public enum VideoLayout {
        SCALE(R.drawable.dmp_ic_maximize),
        STRETCH(R.drawable.dmp_ic_minimize);

        /**
         * The drawable shown on the button while this layout is active.
         */
        private int nextIcon;

        VideoLayout(int resId) {
            nextIcon = resId;
        }
    }

    private MediaUserInterface mParent;
    /**
     * Video size in pixels, given to the constructor and used only by the SCALE branch.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private TextureView textureView;
    private VideoLayout mCurrentLayout;
    private ImageView layoutButton;

    public VideoLayoutController(MediaUserInterface parent, int videoWidth, int videoHeight) {
        mParent = parent;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        init();
    }

    private void init() {
        View root = mParent.getRoot();

        layoutButton = root.findViewById(R.id.dmp_bottom_btn_change_layout);
        textureView = root.findViewById(R.id.texture_view_player);

        layoutButton.setVisibility(View.VISIBLE);

        changeLayout(VideoLayout.SCALE);

        bindButton();
    }

    private void bindButton() {
        layoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.startHideTimer();
                changeLayout();
            }
        });
    }

    /**
     * Wraps by ordinal, so SCALE goes to STRETCH and STRETCH back to SCALE. Needs mCurrentLayout
     * to be set, which init does through changeLayout(SCALE).
     */
    private VideoLayout nextLayout() {
        VideoLayout[] layouts = VideoLayout.values();
        return layouts[(mCurrentLayout.ordinal() + 1) % layouts.length];
    }

    public void changeLayout() {
        changeLayout(nextLayout());
    }

    public void changeLayout(VideoLayout layout) {
        // The display size is used as the texture size, and the layout params below make the view
        // exactly that size.
        DisplayMetrics metrics = mParent.getRoot().getContext().getResources().getDisplayMetrics();
        int textureWidth = metrics.widthPixels;
        int textureHeight = metrics.heightPixels;
        float scX = 1.f, scY = 1.f;

        if (layout.equals(VideoLayout.SCALE)) {
            // Both video sides are larger: e.g. 3840x2160 on 1920x1200 gives 2.0 and 1.8,
            // normalized to 1.0 and 0.9, a 1920x1080 picture.
            if (mVideoWidth > textureWidth && mVideoHeight > textureHeight) { // STEP 1: 원본 영상이 텍스쳐뷰보다 클때 (원본비율로 맞춰 화면을 꽉 채운다)
                scX = mVideoWidth / (float) textureWidth;
                scY = mVideoHeight / (float) textureHeight;
            } else if (mVideoWidth < textureWidth && mVideoHeight < textureHeight) { // STEP 2: 원본 영상이 텍스쳐뷰보다 작을때 (역시 원본비율로 맞춰 화면을 꽉 채운다)
                // Both sides are smaller: the factors are crossed, so each axis gets the other
                // axis's enlargement. E.g. 1280x720 on 1920x1200 gives scX≈1.667 and scY=1.5,
                // normalized to 1.0 and 0.9, again 1920x1080.
                scX = textureHeight / (float) mVideoHeight;
                scY = textureWidth / (float) mVideoWidth;
            } else if (textureWidth > mVideoWidth) { // STEP 3: 원본영상의 가로가 텍스쳐뷰보다 작을때
                // Only the width is smaller: e.g. video 1600x1200 on 2000x1000 gives
                // scY=1.25/0.833=1.5 with scX at 1. That normalizes to about 0.667 and 1, a
                // 1333x1000 picture that keeps 4:3.
                scY = (textureWidth / (float) mVideoWidth) / (textureHeight / (float) mVideoHeight);
            } else if (textureHeight > mVideoHeight) { // STEP 3: 원본영상의 세로가 텍스쳐뷰보다 작을때
                scX = (textureHeight / (float) mVideoHeight) / (textureWidth / (float) mVideoWidth);
            }

            // STEP 4. 큰 쪽 배율이 1이 되도록 scX, scY를 정규화한다.
            if (layout.equals(VideoLayout.SCALE)) {
                // Dividing by the larger factor leaves one axis at 1 and the other at or below 1,
                // so the picture shrinks along at most one axis and never overflows the screen.
                float scale = Math.max(scX, scY);
                scX = scX / scale;
                scY = scY / scale;
            }
        }

        int scaleCenterX = textureWidth / 2;
        int scaleCenterY = textureHeight / 2;

        // The pivot at the screen center keeps the shrunken picture centered, with equal bars on
        // both sides.
        Matrix txform = new Matrix();
        txform.setScale(scX, scY, // 가로, 세로 배율
                scaleCenterX, scaleCenterY); // 화면 중심을 기준으로 스케일한다.
        textureView.setTransform(txform);

        int gravity = Gravity.CENTER;
        FrameLayout.LayoutParams layoutParmas = new FrameLayout.LayoutParams(textureWidth, textureHeight, gravity);
        textureView.setLayoutParams(layoutParmas);

        // Shows the icon stored on the layout just applied.
        layoutButton.setImageDrawable(layoutButton.getContext().getResources().getDrawable(layout.nextIcon));

        // Stored last so that nextLayout picks the constant after the one just applied.
        mCurrentLayout = layout;
    }

}
