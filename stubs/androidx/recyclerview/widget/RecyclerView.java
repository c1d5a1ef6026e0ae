/*
 * Stand-in for the host's bundled RecyclerView: only the Adapter and ViewHolder members that the
 * swipe settings page uses. Rows are bound by the page itself.
 */
package androidx.recyclerview.widget;

import android.view.View;

public class RecyclerView {
    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract void onBindViewHolder(VH holder, int position);

        /** The real list rebinds its visible rows; the stand-in page has no list to redraw. */
        public void notifyDataSetChanged() {}
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
