package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist in its RecyclerView, one row (the screen's row layout) per track with
 * its title and description. The playlist's current track is marked: its row is activated, which
 * the row background shows. A click on a row goes to the ItemClickListener, a long press opens
 * the context menu that the ContextMenuListener fills; both get the row's position. Divider lines
 * between the rows come from SelectiveDividerItemDecoration while the adapter is attached.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told which row was clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position (items as menu.add(group, position, ...)). */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    private RecyclerView.ItemDecoration divider;

    /**
     * @param playlist the tracks to show; null shows none until setPlaylist
     * @param rowLayoutResId the screen's row layout (audio_list_row_radioN), with the TextViews
     *                       row_title and row_description
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist (or the same one changed) in place of the current one. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track shown at position, or null when there is none there. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        divider = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (divider != null) {
            recyclerView.removeItemDecoration(divider);
            divider = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /** One row; it takes the dividers of SelectiveDividerItemDecoration. */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener,
                       SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }
}
