/*
 * Binds a list of call rules to rows of the platform's two-line list item. The base adapter holds
 * the list and asks onCreateViewHolder for rows. Each holder finds its two text views once, and
 * bindData later fills them from the rule at the given position, using the rule's title and
 * subtitle string resources.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotro.smartrecyclerview.SelectableFilterAdapter;
import com.zenrotro.smartrecyclerview.SelectableViewHolder;

import app.filter.CallRule;

import java.util.ArrayList;

/**
 * Shows each call rule as two lines: its title and its subtitle.
 */
public class FilterRuleAdapter extends SelectableFilterAdapter<CallRule, FilterRuleAdapter.ViewHolder> {

    public FilterRuleAdapter(Context context, ArrayList<CallRule> rules) {
        super(context, rules);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves the inflated row unattached and uses parent only for its layout
        // parameters; the list adds the row itself.
        View view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends SelectableViewHolder {

        private final TextView title;
        private final TextView subtitle;

        ViewHolder(View itemView) {
            super(FilterRuleAdapter.this, itemView);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }

        @Override
        protected void bindData(int position) {
            // getItem is the outer adapter's lookup. setText with an int treats it as a string
            // resource id, so the rule must return valid ids.
            CallRule rule = getItem(position);
            title.setText(rule.getTitleRes());
            subtitle.setText(rule.getSubtitleRes());
        }
    }
}
