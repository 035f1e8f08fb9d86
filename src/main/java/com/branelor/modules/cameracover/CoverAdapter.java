/*
 * Binds a list of cover maps to cover_item rows, has the given Glide RequestManager load each
 * row's image, and reports row taps and Delete taps to a listener by position. The adapter works
 * on the caller's own list: addItem and removeItem change it and then send the matching notice, so
 * the list and the RecyclerView stay in step.
 */
package com.branelor.modules.cameracover;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.branelor.R;

import java.util.List;
import java.util.Map;

/** The saved covers, each a map of "title" and "imagePath": a thumbnail, the title and Delete. */
public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.ViewHolder> {

    /**
     * Positions come from getBindingAdapterPosition, which is RecyclerView.NO_POSITION (-1) while
     * a row is being removed or is not bound, so a listener has to check before indexing.
     */
    public interface CoverActionListener {
        void onCoverSelected(int position);

        void onCoverDeleteRequested(int position);
    }

    private final List<Map<String, String>> items;
    private final RequestManager glideRequests;
    private final CoverActionListener listener;

    public CoverAdapter(List<Map<String, String>> items, RequestManager glideRequests, CoverActionListener listener) {
        this.items = items;
        this.glideRequests = glideRequests;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map<String, String> item = items.get(position);
        holder.title.setText(item.get("title"));
        // Loading into the recycled ImageView cancels that view's earlier Glide request, so a
        // reused row does not end up showing the previous cover.
        glideRequests.load(item.get("imagePath")).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Map<String, String> getItem(int position) {
        return items.get(position);
    }

    public void addItem(Map<String, String> item) {
        items.add(item);
        // The notice follows the add so size() - 1 is the new index: adding to a list of 2 reports
        // an insert at 2.
        notifyItemInserted(items.size() - 1);
    }

    public void removeItem(int position) {
        items.remove(position);
        // Rows after position move up by one; the notice lets RecyclerView renumber them, so later
        // taps report the right positions.
        notifyItemRemoved(position);
    }

    /**
     * Inner, not static, so its click handlers can reach the adapter's listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.cover_thumbnail);
            title = view.findViewById(R.id.cover_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCoverSelected(getBindingAdapterPosition());
                }
            });
            view.findViewById(R.id.cover_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCoverDeleteRequested(getBindingAdapterPosition());
                }
            });
        }
    }
}
