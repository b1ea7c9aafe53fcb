/*
 * Renders a mixed list of lecture rows and week-heading rows in a RecyclerView, picking the row
 * type from each item's week-title flag. onBindViewHolder sends each item to applyWeekTitle or
 * applyLecture. applyLecture calls applyDownloadFunction, which wires one of two paths: a download
 * path (quality dialog, then an app-link intent) or a delete path (confirmation, file removal,
 * then rebinding the same row). Tapping a lecture opens the fullscreen player and turns its icon
 * to full colour. Row entry animations share mLastPosition, which only grows, and mOnAttach, which
 * only goes from true to false.
 */
package com.dorlero.android.lib.template.ingang.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.doyacmediaplayer.MediaService;
import com.dorlero.android.lib.doyacmediaplayer.VideoQuality;
import com.dorlero.android.lib.template.ingang.R;
import com.dorlero.android.lib.template.ingang.activity.FullscreenPlayerIngangActivity;
import com.dorlero.android.lib.template.ingang.dialog.DownloadVideoQualitySelectDialog;
import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureLastPosition;
import com.dorlero.android.lib.template.ingang.domain.utility.LectureUtility;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.material.components.utils.ItemAnimation;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LectureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "LectureListAdapter";
    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder matches on them.
     */
    private final int VIEW_LECTURE = 1;
    private final int VIEW_WEEK_TITLE = 0;
    /**
     * The constructor replaces this with the caller's list reference, so adapter positions index
     * straight into whatever that list holds at bind time.
     */
    private List<Lecture> mItems = new ArrayList<>();
    private Context mContext;
    /**
     * Highest position animated so far; starting at -1 lets position 0 count as new.
     */
    private int mLastPosition = -1;
    /**
     * True until the first scroll-state change; it decides whether setAnimation passes the row
     * position or -1 to ItemAnimation.
     */
    private boolean mOnAttach = true;
    /**
     * Shared with the caller and handed on to each DownloadVideoQualitySelectDialog this adapter
     * opens.
     */
    private Set<Disposable> disposables;

    public LectureListAdapter(Context context, List<Lecture> items, Set<Disposable> disposables) {
        mContext = context;
        mItems = items;
        this.disposables = disposables;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any viewType other than VIEW_WEEK_TITLE gets the lecture layout and holder.
        if (viewType == VIEW_WEEK_TITLE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lecture_week_title, parent, false);
            return new WeekTitleViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lecture, parent, false);
            return new LectureViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, which matches the type chosen in getItemViewType; both
        // branches fill the row before animating its wrapper.
        if (holder instanceof WeekTitleViewHolder) {
            WeekTitleViewHolder weekTitleViewHolder = (WeekTitleViewHolder) holder;
            Lecture item = mItems.get(position);
            applyWeekTitle(weekTitleViewHolder, item);
            setAnimation(weekTitleViewHolder.getWrapper(), position);
        } else {
            LectureViewHolder lectureViewHolder = (LectureViewHolder) holder;
            Lecture item = mItems.get(position);
            applyLecture(lectureViewHolder, item);
            setAnimation(lectureViewHolder.getWrapper(), position);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A week-title item maps to 0 and every other item to 1.
        return mItems.get(position).isWeekTitle() ? VIEW_WEEK_TITLE : VIEW_LECTURE;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Any scroll-state change, including the first drag, clears mOnAttach for good; a new
        // listener is added each time the adapter is attached.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                mOnAttach = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Index must already exist in the list; the row shows the new item only when it is next bound.
     */
    public void setItem(int index, Lecture item) {
        this.mItems.set(index, item);
    }

    /**
     * Called from onBindViewHolder and again after a delete, so it must fully reset the recycled
     * holder: click handler, download/delete controls, texts, icon and icon saturation.
     */
    private void applyLecture(final LectureViewHolder holder, final Lecture lecture) {
        holder.getWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToFullscreenPlayerIntent = new Intent(mContext, FullscreenPlayerIngangActivity.class);
                // The extra key is the lecture class's simple name and the value is its entity id.
                goToFullscreenPlayerIntent.putExtra(lecture.getClass().getSimpleName(), lecture.getEntityId());
                goToFullscreenPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mContext.startActivity(goToFullscreenPlayerIntent);
                // Full colour at once, without waiting for a rebind.
                setSaturation(holder.getIcon(), 1);
                // A zeroed last position carrying the lecture number makes
                // getTransientLastPosition non-null, so later rebinds keep the icon in colour (see
                // the saturation rule below).
                LectureLastPosition dummyLastPosition = new LectureLastPosition(0L, 0L, 0L, lecture.getNo());
                lecture.setTransientLastPosition(dummyLastPosition);
            }
        });
        applyDownloadFunction(holder, lecture);
        String text;
        // The text first holds the title, e.g. ordinal 3 and title "X" give "3강: X".
        text = lecture.getLectureOrdinal() + "강: " + lecture.getTitle();
        holder.getTitle().setText(text);
        // Cleared first because holders are recycled; otherwise a previous lecture's subtitle
        // would remain. A subName of "A" gives "- A", while null or "" leaves it empty.
        holder.getSubtitle().setText("");
        String subName = lecture.getSubName();
        if (subName != null && !subName.isEmpty()) {
            holder.getSubtitle().setText("- " + subName);
        }
        // For example, a lecture time of 45 gives "45분".
        text = lecture.getLectureTime() + "분";
        holder.getDuration().setText(text);
        Glide.with(mContext).load(lecture.getIconUrl(mContext)).into(holder.getIcon());
        // Grayscale (0) only when the lecture has neither a transient last position nor a
        // downloaded video; either one gives full colour (1).
        float saturation = lecture.getTransientLastPosition() == null && !isDownloaded(lecture) ? 0 : 1;
        setSaturation(holder.getIcon(), saturation);
    }

    private boolean isDownloaded(Lecture lecture) {
        // A lecture counts as downloaded exactly when getVideoUri with true returns a non-null
        // URI.
        return lecture.getVideoUri(mContext, true) != null;
    }

    /**
     * Exactly one of the download and delete buttons is left visible, and the long-press handler
     * follows the delete state.
     */
    private void applyDownloadFunction(final LectureViewHolder holder, final Lecture lecture) {
        if (!isDownloaded(lecture)) {
            // nothing to delete: a long press no longer offers it
            holder.getWrapper().setOnLongClickListener(null);
            holder.getDeleteButton().setVisibility(View.GONE);
            holder.getDownloadButton().setVisibility(View.VISIBLE);
            holder.getDownloadButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked at click time, not when the row is bound.
                    ConnectionChecker connectionChecker = new ConnectionChecker(mContext);
                    if (connectionChecker.isConnected()) {
                        // For lecture number 12 and link db "d", this builds
                        // "<domain>/mer/api/lecture/calculateDownloadSize/12?domain=d".
                        StringBuilder url = new StringBuilder(mContext.getString(R.string.domain));
                        url.append("/mer/api/lecture/calculateDownloadSize/");
                        url.append(lecture.getNo());
                        url.append("?domain=");
                        url.append(lecture.getLinkDb());
                        new DownloadVideoQualitySelectDialog(mContext, disposables, url.toString(), 1048576L) {
                            @Override
                            protected void startDownloadActivity(Context context, VideoQuality videoQuality) {
                                Intent goToDownloadIntent = new Intent(Intent.ACTION_VIEW);
                                goToDownloadIntent.setData(Uri.parse(mContext.getString(R.string.applink_scheme) + "://download?" +
                                        "typedPk=" + lecture.getTransientCourse().getTypedPk() + "&no=" + lecture.getNo() +
                                        "&videoQuality=" + videoQuality.ordinal()));
                                mContext.startActivity(goToDownloadIntent);
                            }
                        }.show();
                    } else {
                        // When offline, only a long toast appears and no dialog opens.
                        Toast.makeText(mContext, "오프라인 상태에서는 다운로드할 수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            holder.getDownloadButton().setVisibility(View.GONE);
            holder.getDeleteButton().setVisibility(View.VISIBLE);
            holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteFilesConfirmDialog(holder, lecture);
                }
            });
            // A long press on the row leads to the same confirmation as the delete button;
            // returning true consumes the press.
            holder.getWrapper().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeleteFilesConfirmDialog(holder, lecture);
                    return true;
                }
            });
            // getHasError is a Boolean, so null is checked before unboxing; lectures with errors
            // get a different delete icon and an orange tint.
            if (lecture.getHasError() != null && lecture.getHasError()) {
                holder.getDeleteButton().setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_delete_forever));
                holder.getDeleteButton().setColorFilter(mContext.getResources().getColor(R.color.deep_orange_400));
            }
        }
    }

    /**
     * Opens a database manager only for this deletion and closes it after LectureUtility removes
     * the files, then shows a short toast.
     */
    private void deleteFiles(Lecture lecture) {
        DatabaseManagerIngang databaseManagerIngang = new DatabaseManagerIngang(mContext);
        LectureUtility.deleteFiles(lecture, databaseManagerIngang);
        databaseManagerIngang.close();
        Toast.makeText(mContext, "삭제되었습니다.", Toast.LENGTH_SHORT).show();
    }

    private void applyWeekTitle(WeekTitleViewHolder holder, Lecture item) {
        String weekTitle;
        // For example, week ordinal 2 and title "Y" give "2주차: Y".
        weekTitle = item.getWeekTitleOrdinal() + "주차: " + item.getTitle();
        holder.getWeekTitle().setText(weekTitle);
    }

    private void setAnimation(View target, int position) {
        // if the bound view wasn't previously displayed on screen, it's animated
        if (position > mLastPosition) {
            int animOrientation = 1;
            // The position is passed while mOnAttach is still true and -1 after any scroll; the
            // orientation is always 1.
            ItemAnimation.animate(target, !mOnAttach ? -1 : position, animOrientation);
            mLastPosition = position;
        }
    }

    /**
     * A saturation of 0 renders the icon in grayscale and 1 leaves its colours unchanged; the new
     * filter replaces any earlier filter on the view.
     */
    private void setSaturation(ImageView imageView, float saturation) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation);
        imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Returns true when there is no playback state, or when the state is neither playing nor
     * paused; a stopped player, for example, allows deletion.
     */
    private static boolean isDeletable() {
        PlaybackStateCompat playbackState = MediaService.Companion.getPlaybackState();
        return playbackState == null ? true :
                (playbackState.getState() != PlaybackStateCompat.STATE_PLAYING && playbackState.getState() != PlaybackStateCompat.STATE_PAUSED);
    }

    private void showDeleteFilesConfirmDialog(final LectureViewHolder holder, final Lecture lecture) {
        // While media is playing or paused, only an error dialog with a confirm button is shown
        // and nothing is deleted.
        if (!isDeletable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle("오류")
                    .setMessage("재생 중에는 삭제할 수 없습니다. 재생 중인 영상을 완전히 종료한 후 다시 시도해 주세요.");
            alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.delete_confirm)
                    .setMessage(R.string.delete_confirm_text);
            alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion runs inside the click handler between showing and dismissing the
                    // spinner.
                    ProgressDialog progressDialog = new ProgressDialog(mContext);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("삭제 중입니다.");
                    progressDialog.show();
                    deleteFiles(lecture);
                    // Rebinding the same holder switches the row to the download button and
                    // recomputes the icon saturation now that the video is gone.
                    applyLecture(holder, lecture);
                    progressDialog.dismiss();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Resolves every child view once in its constructor; the setters allow them to be replaced.
     */
    public static class LectureViewHolder extends RecyclerView.ViewHolder {
        private View wrapper;
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private TextView duration;
        private ImageView playButton;
        private ImageView deleteButton;
        private ImageView downloadButton;

        public View getWrapper() {
            return wrapper;
        }

        public void setWrapper(View wrapper) {
            this.wrapper = wrapper;
        }

        public ImageView getIcon() {
            return icon;
        }

        public void setIcon(ImageView icon) {
            this.icon = icon;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public TextView getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(TextView subtitle) {
            this.subtitle = subtitle;
        }

        public TextView getDuration() {
            return duration;
        }

        public void setDuration(TextView duration) {
            this.duration = duration;
        }

        public ImageView getPlayButton() {
            return playButton;
        }

        public void setPlayButton(ImageView playButton) {
            this.playButton = playButton;
        }

        public ImageView getDeleteButton() {
            return deleteButton;
        }

        public void setDeleteButton(ImageView deleteButton) {
            this.deleteButton = deleteButton;
        }

        public ImageView getDownloadButton() {
            return downloadButton;
        }

        public void setDownloadButton(ImageView downloadButton) {
            this.downloadButton = downloadButton;
        }

        public LectureViewHolder(View v) {
            super(v);
            // IDs are looked up inside the inflated row v.
            wrapper = v.findViewById(R.id.lecture_item_wrapper);
            icon = v.findViewById(R.id.lecture_icon);
            title = v.findViewById(R.id.lecture_title);
            subtitle = v.findViewById(R.id.lecture_subtitle);
            duration = v.findViewById(R.id.lecture_duration);
            playButton = v.findViewById(R.id.lecture_play_button);
            deleteButton = v.findViewById(R.id.lecture_delete_button);
            downloadButton = v.findViewById(R.id.lecture_download_button);
        }

    }

    /**
     * The wrapper uses the same id as lecture rows, so setAnimation can target both kinds of row
     * the same way.
     */
    public static class WeekTitleViewHolder extends RecyclerView.ViewHolder {
        private View wrapper;
        private TextView weekTitle;

        public View getWrapper() {
            return wrapper;
        }

        public void setWrapper(View wrapper) {
            this.wrapper = wrapper;
        }

        public TextView getWeekTitle() {
            return weekTitle;
        }

        public void setWeekTitle(TextView weekTitle) {
            this.weekTitle = weekTitle;
        }

        public WeekTitleViewHolder(View v) {
            super(v);
            wrapper = v.findViewById(R.id.lecture_item_wrapper);
            weekTitle = v.findViewById(R.id.lecture_week_title);
        }
    }
}
