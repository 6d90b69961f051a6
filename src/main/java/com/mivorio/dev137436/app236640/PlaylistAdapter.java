/*
 * Binds each item of a swappable playlist to a row and reports taps and context-menu requests by
 * adapter position. The playlist may be null: getItemCount then reports zero, so no row is bound
 * and getItem returns null. setPlaylist replaces the data and rebinds every row. Each ViewHolder
 * registers itself as its row's click and context-menu listener and forwards to the two listeners
 * given at construction.
 */
package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in the given row layout, the current track in bold. A tap reports the
 * row to the click listener, a long press opens a context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout params.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        // Both weights are set explicitly because holders are recycled: a row once bound as the
        // current track would otherwise keep its bold title. Example: with current index 2, only
        // row 2 is bold.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with ids text1 and text2, or these are null and
            // binding throws a NullPointerException.
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
