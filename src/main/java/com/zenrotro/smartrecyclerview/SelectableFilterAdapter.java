/*
 * Keeps a displayed list, items, and, once filtering has run, an unfiltered snapshot, allItems;
 * changes to both are guarded by lock. updateItems diffs the displayed list against a new one by
 * toString, replaces its contents and sends fine-grained change notifications. ItemFilter works on
 * a copy of the snapshot and keeps entries whose text, or any space-separated word of it, starts
 * with the query. publishResults then replaces items with the result list. The attached
 * RecyclerView must be a SmartRecycleView, because onAttachedToRecyclerView casts it.
 */
package com.zenrotro.smartrecyclerview;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter with prefix text filtering and diffed updates. The checked state lives in the attached
 * SmartRecycleView, not here.
 */
public abstract class SelectableFilterAdapter<T,VH extends SelectableViewHolder> extends RecyclerView.Adapter<VH> implements Filterable {

    protected final Object lock=new Object();
    /**
     * After a filter publishes, this holds the filter's result list, not the list passed to the
     * constructor; updateItems changes whichever list it holds in place.
     */
    protected List<T> items;

    protected ItemFilter itemFilter;
    /**
     * Null until the first filter call.
     */
    protected ArrayList<T> allItems;
    private SmartRecycleView selectionView;
    private Context context;

    public SelectableFilterAdapter(Context context,List<T> items) {
         this.items=items;
         this.context=context;
    }

    @Override
    public final void onBindViewHolder(VH holder,int position,List<Object> payloads) {

       // Payloads get no special handling; the whole item is bound again through holder.bind.
       super.onBindViewHolder(holder,position,payloads);
       holder.bind(position);

    }

    public void updateItems(List<T> newList) {

       // The diff is computed before the lock is taken and before items is cleared, because the
       // callback reads the same list object that is cleared next.
       final DiffUtil.DiffResult result=DiffUtil.calculateDiff(createDiffCallback(items, newList));

       synchronized (lock) {
          items.clear();
          items.addAll(newList);
          // The unfiltered snapshot takes the new contents too, so later filters see them.
          if (allItems!=null) allItems=new ArrayList<>(newList);
       }

       // Updates are sent only after the list holds the new contents, so the RecyclerView reads
       // the new data when it rebinds.
       result.dispatchUpdatesTo(this);

    }

    protected DiffUtil.Callback createDiffCallback(List<T> items, List<T> newItems) {

       return new ItemDiffCallback(items,newItems);

    }

    @Override
    public Filter getFilter() {

       if (itemFilter==null) itemFilter=new ItemFilter();

       return itemFilter;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
       super.onAttachedToRecyclerView(recyclerView);

       // Throws ClassCastException if the RecyclerView is not a SmartRecycleView.
       selectionView=(SmartRecycleView) recyclerView;

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
       super.onDetachedFromRecyclerView(recyclerView);

       selectionView=null;

    }

    public T getItem(int position) {
       return items.get(position);
    }

    @Override
    public final void onBindViewHolder(VH holder,int position) {

          holder.bind(position);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
       // Ids are positions, so an item's id changes when it moves.
       return position;
    }

    public SmartRecycleView getSelectionView() {
       return selectionView;
    }

    public Context getContext() {
       return context;
    }

    protected class ItemDiffCallback extends DiffUtil.Callback {

       protected final List<T> oldItems;
       protected final List<T> newItems;

       public ItemDiffCallback(List<T> oldItems,List<T> newItems) {
          this.oldItems = oldItems;
          this.newItems = newItems;
       }

       @Override
       public int getOldListSize() {
          return oldItems.size();
       }

       @Override
       public int getNewListSize() {
          return newItems.size();
       }

       @Override
       public boolean areItemsTheSame(int oldItemPosition,int newItemPosition) {
          // Identity uses the same toString equality as contents, so two entries with equal text
          // count as the same item.
          return areContentsTheSame(oldItemPosition,newItemPosition);
       }

       @Override
       public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
          return oldItems.get(oldItemPosition).toString().equals(newItems.get(newItemPosition).toString());
       }
    }

    protected class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results=new FilterResults();

            // The unfiltered snapshot is taken once, from items at the time of the first filter
            // call. updateItems replaces it after that.
            if (allItems==null) {
               synchronized (lock) {
                  allItems=new ArrayList<>(items);
               }
            }

            // An empty or null query returns a copy of the whole snapshot.
            if (constraint==null || constraint.length()==0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list=new ArrayList<>(allItems);
                }
                results.values=list;
                results.count=list.size();
            } else {
                // The query and the item text are both lowercased with the default locale, so
                // matching ignores case.
                String filterString=constraint.toString().toLowerCase();
                ArrayList<T> list;
                synchronized (lock) {
                    list=new ArrayList<>(allItems);
                }

                final int count=list.size();
                final ArrayList<T> newValues=new ArrayList<>();

                for (int i=0;i<count;i++) {
                    final T value=list.get(i);
                    final String valueText=value.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(filterString)) {
                        newValues.add(value);
                    } else {
                        // Example: for query "sm" and item "John Smith", "john smith" does not
                        // start with "sm", but the word "smith" does, so the item is kept.
                        final String[] words=valueText.split(" ");
                        for (String word: words) {
                            if (word.startsWith(filterString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values=newValues;
                results.count=newValues.size();
            }

            return results;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,FilterResults results) {
            // Filter calls this on the main thread; later updateItems calls change this result
            // list in place.
            items=(List<T>)results.values;
            // No diff is made here; every row is rebound.
            notifyDataSetChanged();
        }

    }

}
