/*
 * Each bound row fills a holder, and Picasso loads the logo with the launcher icon as the
 * fallback. A tap copies the tapped row's columns into MainActivity's static selected_op_* fields.
 * It then replaces frame_container with a SelectedMNOChooseScreenFragment. Every column is read
 * through column, so a short or null row yields empty strings instead of throwing.
 */
package info.brasanor.slidingmenu.model;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import info.brasanor.slidingmenu.MainActivity;
import info.brasanor.slidingmenu.SelectedMNOChooseScreenFragment;
import payit.et.wallet.R;

/**
 * The operator grid of the home screen. Each item shows an operator's logo and name; a tap makes it
 * the selected operator (MainActivity.selected_op_*) and opens its sale screen.
 * The rows are DatabaseHandler.getOperatorNew()'s: [1] operator id, [2] title, [3] code,
 * [4] instruction, [8] logo URL, [13] local path of the voucher logo.
 */
public class NumberedAdapter extends RecyclerView.Adapter<NumberedAdapter.ViewHolder> {

    private final Context context;
    /**
     * The list is kept by reference, not copied, so later changes to it need a notify call before
     * the grid shows them.
     */
    private final List<List<String>> operators;
    private final FragmentManager fragmentManager;

    public NumberedAdapter(Context context, List<List<String>> operators, FragmentManager fragmentManager) {
        this.context = context;
        this.operators = operators;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_operator_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        List<String> operator = operators.get(position);
        holder.operator_name.setText(column(operator, 2));
        String logoUrl = column(operator, 8);
        // An empty or absent URL skips Picasso and sets the launcher icon directly. A URL that
        // fails to load shows the same icon through error().
        if (!logoUrl.equals("")) {
            Picasso.with(context).load(logoUrl).error(R.mipmap.ic_launcher).into(holder.operator_logo);
        } else {
            holder.operator_logo.setImageResource(R.mipmap.ic_launcher);
        }
        // A new listener is set on each bind. It looks up the row when clicked, not at the bound
        // position, so it stays right after items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder is no longer tied to an adapter row, for example
                // while it is being removed, so the tap is ignored.
                int selected = holder.getAdapterPosition();
                if (selected == RecyclerView.NO_POSITION) {
                    return;
                }
                List<String> op = operators.get(selected);
                // All seven statics are written together so they describe one operator. A
                // 10-column row has no index 13, so selected_op_voucher_url gets column's empty
                // result.
                MainActivity.selected_op_position = selected;
                MainActivity.selected_op_id = column(op, 1);
                MainActivity.selected_op_name = column(op, 2);
                MainActivity.selected_op_code = column(op, 3);
                MainActivity.selected_op_instruction = column(op, 4);
                MainActivity.selected_op_url = column(op, 8);
                MainActivity.selected_op_voucher_url = column(op, 13);
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, new SelectedMNOChooseScreenFragment()).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty grid.
        return operators == null ? 0 : operators.size();
    }

    private static String column(List<String> row, int index) {
        // Asking for index 13 of a 9-element row returns "" rather than throwing
        // IndexOutOfBoundsException.
        if (row == null || index >= row.size() || row.get(index) == null) {
            return "";
        }
        return row.get(index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView operator_logo;
        final TextView operator_name;

        public ViewHolder(View itemView) {
            super(itemView);
            operator_logo = (ImageView) itemView.findViewById(R.id.operator_logo);
            operator_name = (TextView) itemView.findViewById(R.id.operator_name);
        }
    }
}
