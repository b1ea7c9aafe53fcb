/*
 * Shows download queue entries as cards with a title, a status label and percent progress, and
 * lets the user delete or open them. The download service reports progress through
 * updateProgressBy, which finds the card whose queue entry owns the given binary, stores the
 * progress on the shared wrapper and asks for a rebind with a "progress" payload. Delete cancels
 * an unfinished download or hides a finished one through the service, removes the wrapper from the
 * list and notifies onRemoveListener. Tapping a finished card opens the fullscreen player.
 */
package com.dorlero.android.lib.template.ingang.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry
import com.dorlero.android.lib.template.ingang.R
import com.dorlero.android.lib.template.ingang.activity.FullscreenPlayerIngangActivity
import com.dorlero.android.lib.template.ingang.downloader.DownloadServiceIngang
import com.dorlero.android.lib.template.ingang.fragment.DownloadQueueEntryListFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.Serializable

/**
 * The items list is the caller's own list, and delete removes from it directly, so the caller sees
 * the same removals the adapter does.
 */
open class DownloadQueueListAdapter(
    var context: Context,
    private val items: MutableList<DownloadQueueEntryListFragment.DownloadQueueEntryWrapper?>,
    private val downloadService: DownloadServiceIngang
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the last binary passed to updateProgressBy, only so the log line is written once per
     * change of binary rather than on every progress tick.
     */
    private var mOldProgressEntry: BinaryDownloadQueueEntry? = null
    var onRemoveListener: OnRemoveListener? = null

    inner class QueueEntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var wrapper: CardView = itemView.findViewById(R.id.download_queue_item_wrapper)
        var title: TextView = itemView.findViewById(R.id.download_queue_title)
        var status: TextView = itemView.findViewById(R.id.download_queue_status)
        var progressBar: ProgressBar = itemView.findViewById(R.id.download_queue_progress_bar)
        var progression: TextView = itemView.findViewById(R.id.download_queue_progression)
        var deleteButton: ImageButton = itemView.findViewById(R.id.download_queue_delete_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueEntryViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_download_queue_entry, parent, false)
        return QueueEntryViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as QueueEntryViewHolder
        val wrapper = items[position]
        // An entry counts as finished when its completeDate is set or when progress is exactly 1f,
        // so a card can read "완료" with a full bar before completeDate is written.
        val isDownloaded = wrapper!!.downloadQueueEntry.completeDate != null || wrapper.progress == 1f

        var statusText = "다운로드 완료"
        if (!isDownloaded) {
            statusText = "다운로드 대기 중..."

            // The status label depends on the binary now downloading: a source URL containing
            // ".mp4" in any case gets the video label, and any other URL gets the supplementary
            // material label. With no binary yet, the waiting label stays.
            if (wrapper.binaryDownloadQueueEntry != null && !isDownloaded) {
                val lowercaseUrl = wrapper.binaryDownloadQueueEntry!!.sourceUrl.lowercase()

                if (lowercaseUrl.contains(".mp4")) {
                    statusText = "영상 다운로드 중..."
                } else {
                    statusText = "부가 자료 다운로드 중..."
                }
            }
        }

        vh.title.text = wrapper.entity.getTitle()
        vh.status.text = statusText
        // Progress is a 0..1 fraction scaled and truncated to a whole percent, so 0.456 shows as
        // 45%.
        vh.progression.text = if (isDownloaded) "완료" else "${(wrapper.progress * 100).toInt()}%"
        vh.progressBar.max = 100
        vh.progressBar.progress = if (isDownloaded) 100 else (wrapper.progress * 100).toInt()

        vh.deleteButton.setOnClickListener {
            // The listener captures the wrapper at bind time but reads the position at click time.
            // NO_POSITION means the item is already leaving the adapter, so the click is ignored.
            if (vh.adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            // The choice rests on completeDate alone, so an entry at progress 1f that has no
            // completeDate yet is cancelled rather than hidden.
            if (wrapper.downloadQueueEntry.completeDate == null) {
                downloadService.cancelDownload(wrapper.downloadQueueEntry, true, true)
            } else {
                downloadService.setHiddenOnUi(wrapper.downloadQueueEntry)
            }

            items.remove(wrapper)
            notifyItemRemoved(vh.adapterPosition)
            onRemoveListener?.onRemove()
        }

        bindClickEvent(vh, wrapper)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        for (payload in payloads) {
            // A "progress" payload only refreshes the progress bar; any other payload rebinds the item
            if (payload == "progress") {
                val vh = holder as QueueEntryViewHolder
                val wrapper = items[position]
                val isDownloaded = wrapper!!.downloadQueueEntry.completeDate != null || wrapper.progress == 1f

                vh.progressBar.progress = if (isDownloaded) 100 else (wrapper.progress * 100).toInt()

                continue
            }
            onBindViewHolder(holder, position)
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * This is open so a subclass can change the tap behaviour. By default only entries with a
     * completeDate react, and the player gets the entity id under the entity class's simple name
     * as the extra key.
     */
    protected open fun bindClickEvent(vh: QueueEntryViewHolder, entryWrapper: DownloadQueueEntryListFragment.DownloadQueueEntryWrapper) {
        vh.wrapper.setOnClickListener(View.OnClickListener {
            if (entryWrapper.downloadQueueEntry.completeDate != null) {
                val intent = Intent(context, FullscreenPlayerIngangActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                intent.putExtra(entryWrapper.entity.javaClass.simpleName, entryWrapper.entity.getEntityId() as Serializable)
                context.startActivity(intent)
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Matches binaries by id, not by identity, and returns the index of the first wrapper whose
     * queue entry lists the binary, or -1.
     */
    fun findWrapperPositionBy(entry: BinaryDownloadQueueEntry): Int {
        var position = 0
        for (wrapper in items) {
            for (binaryDownloadQueueEntry in wrapper!!.downloadQueueEntry.binaries) {
                if (binaryDownloadQueueEntry.id == entry.id) {
                    return position
                }
            }
            position++
        }
        return -1
    }

    /**
     * Returns the refreshed position, or -1 when no wrapper matches, the slot is null or the
     * notify call fails.
     */
    fun updateProgressBy(entry: BinaryDownloadQueueEntry, progress: Float): Int {
        var wrapperPosition = findWrapperPositionBy(entry)
        if (wrapperPosition == -1) {
            Log.e(TAG, "cannot find match wrapper id")
            return -1
        }

        val wrapper = items[wrapperPosition] ?: return -1
        wrapper.progress = progress
        // The wrapper's current binary is replaced so the next full bind shows the status of the
        // binary now downloading.
        if (entry !== wrapper.binaryDownloadQueueEntry) {
            wrapper.binaryDownloadQueueEntry = entry
        }

        if (entry != mOldProgressEntry) {
            Log.e(TAG, "adapter.notifyItemChanged(int) will called with progress=" + progress + "/wrapperPosition=" + wrapperPosition)
            mOldProgressEntry = entry
        }

        // RecyclerView throws IllegalStateException when notified while it is computing a layout
        // or scrolling. The tick is then logged, reported and signalled with -1 instead of
        // crashing.
        try {
            notifyItemChanged(wrapperPosition, "progress")
        } catch (e:IllegalStateException) {
            Log.e(TAG, e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
            wrapperPosition = -1
        }
        return wrapperPosition
    }

    /**
     * Called after the delete button has removed a card, so the host can react to the smaller
     * list.
     */
    interface OnRemoveListener {
        fun onRemove()
    }

    companion object {
        private const val TAG = "DownloadQueueListAdapter"
    }
}
