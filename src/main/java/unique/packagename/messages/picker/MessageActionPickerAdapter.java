/*
 * Binds a list of picker items into rows that show each item's name and icon, and forwards a row
 * tap to the listener set on the adapter. The list is held by reference and its size is the row
 * count. The listener field is read at click time, so it may be set before or after rows are
 * bound.
 */
package unique.packagename.messages.picker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.List;

public class MessageActionPickerAdapter extends RecyclerView.Adapter<MessageActionPickerAdapter.ViewHolder> {

    private List<MessageActionPickerItem> menuList;
    MessageActionPickerListener messageActionPickerListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final MessageActionPickerAdapter adapter;
        View row;
        TextView name;
        ImageView icon;

        public ViewHolder(MessageActionPickerAdapter adapter, View row) {
            super(row);
            this.adapter = adapter;
            this.row = row;
            name = (TextView) row.findViewById(R.id.name);
            icon = (ImageView) row.findViewById(R.id.icon);
        }
    }

    public MessageActionPickerAdapter(List<MessageActionPickerItem> menuList) {
        this.menuList = menuList;
    }

    @Override
    public MessageActionPickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching, because the RecyclerView adds them to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_action_picker_adapter, parent, false);
        return new MessageActionPickerAdapter.ViewHolder(this, view);
    }

    @Override
    public void onBindViewHolder(MessageActionPickerAdapter.ViewHolder holder, int position) {
        // The item is captured as final so each row's click handler reports the item bound at this
        // position, and it is replaced whenever the holder is rebound.
        final MessageActionPickerItem item = menuList.get(position);

        holder.name.setText(item.getIdName());
        holder.icon.setImageResource(item.getIdIcon());

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a tap does nothing.
                if(messageActionPickerListener != null) {
                    messageActionPickerListener.onMessageActionPicker(item);
                }
            }
        });
    }

    /**
     * Rows already bound use the new listener on their next click, since the handler reads this
     * field rather than a copy.
     */
    public void setMessageActionPickerListener(MessageActionPickerListener messageActionPickerListener) {
        this.messageActionPickerListener = messageActionPickerListener;
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }

}
