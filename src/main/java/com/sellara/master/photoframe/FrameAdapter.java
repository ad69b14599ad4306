/*
 * Feeds a RecyclerView one tile per frame set, where each set is a list of overlay images composed
 * by PhotoFrameImageView. The adapter keeps a single checked position, shared by every holder, to
 * draw a checkmark on the selected tile. A click moves that position, refreshes the old and new
 * tiles, and reports the index to the registered listener. When a root image path is given, each
 * tile draws its overlays on that photo; otherwise it draws them on a blank fixed-size canvas.
 */
package com.sellara.master.photoframe;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellara.master.R;
import com.sellara.master.photoframe.model.FrameImageDTO;

import java.util.ArrayList;

public class FrameAdapter extends RecyclerView.Adapter {

    /**
     * Selected position; starts at 0, so the first tile shows as checked before any click.
     */
    private int checked = 0;
    private ArrayList<ArrayList<FrameImageDTO>> dataSet;
    private String rootImageURL;

    public RecycleImgListener recycleListener;

    /**
     * URL is a local file path that setImageFrame decodes as the base photo for every tile.
     */
    public FrameAdapter(String URL, ArrayList<ArrayList<FrameImageDTO>> array) {
        this.rootImageURL = URL;
        this.dataSet = array;
    }

    public FrameAdapter(ArrayList<ArrayList<FrameImageDTO>> array) {
        this.rootImageURL = null;
        this.dataSet = array;
    }

    /**
     * Must be set before any tile is clicked, because the click handler calls the listener without
     * a null check.
     */
    public void setOnMenuListener(RecycleImgListener listener) {
        this.recycleListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind(dataSet.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        View.OnClickListener itemView_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                int old = checked;
                // Both the old and new positions are notified so the old tile loses its checkmark
                // and the new one gains it.
                checked = position;
                notifyItemChanged(old);
                notifyItemChanged(checked);
                recycleListener.RecycleClick(position);
            }
        };

        PhotoFrameImageView imageView;

        public ImageViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame, parent, false));
            imageView = itemView.findViewById(R.id.image_item);
            itemView.setOnClickListener(itemView_OnClickListener);
        }

        void bind(ArrayList<FrameImageDTO> frames) {
            // The tag records which position this view last composed, so rebinding the same
            // position skips redrawing the bitmaps and only updates the checkmark.
            if (imageView.getTag() != Integer.valueOf(getAdapterPosition())) {
                if (TextUtils.isEmpty(rootImageURL)) {
                    imageView.setNonRootImageFrame(frames);
                } else {
                    imageView.setImageFrame(rootImageURL, frames);
                }
                imageView.setTag(getAdapterPosition());
            }
            imageView.setChecked(checked == getAdapterPosition());
        }
    }

    public static interface RecycleImgListener {
        public void RecycleClick(int index);
    }
}
