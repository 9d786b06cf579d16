/*
 * Shows picker items in a three-column vertical grid and reports picks and background taps to one
 * listener. newInstance stores the items in the argument bundle. onCreateView reads them back,
 * pads the list with EMPTY items to fill the last row, builds the adapter and hands it the
 * listener. The listener is copied into the adapter only while the view is built, so
 * setMessageActionPickerListener must be called before onCreateView for item taps to reach it.
 */
package unique.packagename.messages.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;

public class MessageActionPickerFragment extends Fragment {

    private static final String EXTRA_MENU_LIST = "EXTRA_MENU_LIST";
    MessageActionPickerListener messageActionPickerListener;

    public static MessageActionPickerFragment newInstance(ArrayList<MessageActionPickerItem> menuList){

        MessageActionPickerFragment messageActionPickerFragment = new MessageActionPickerFragment();
        Bundle arguments = new Bundle();
        // The items travel as a parcelable list in the arguments, so onCreateView reads them from
        // the bundle rather than from a field.
        arguments.putParcelableArrayList(EXTRA_MENU_LIST, menuList);
        messageActionPickerFragment.setArguments(arguments);
        return messageActionPickerFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_action_picker_fragment, container, false);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView recyclerViewList = (RecyclerView) view.findViewById(R.id.list);
        recyclerViewList.setLayoutManager(gridLayoutManager);
        recyclerViewList.setHasFixedSize(false);

        //in case it is not divisible by 3 add empty views
        ArrayList<MessageActionPickerItem> menuList = getArguments().getParcelableArrayList(EXTRA_MENU_LIST);
        // Worked example: 7 items leave remainder 1, so 3 - 1 = 2 EMPTY items are added for 9
        // cells; 6 items leave 0 and nothing is added.
        int extraViewsCount = menuList.size() % 3;
        if(extraViewsCount > 0)
            extraViewsCount = 3 - extraViewsCount;
        for(int i=0;i<extraViewsCount;i++)
            menuList.add(new MessageActionPickerItem(MessageActionPickerTypes.EMPTY));

        MessageActionPickerAdapter messageActionPickerAdapter = new MessageActionPickerAdapter(menuList);
        // The adapter gets the listener as it is now; setting it on the fragment later does not
        // reach this adapter.
        messageActionPickerAdapter.setMessageActionPickerListener(messageActionPickerListener);
        recyclerViewList.setAdapter(messageActionPickerAdapter);

        View backgroundView = view.findViewById(R.id.background);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the area behind the grid is reported as a dismissal; the fragment does
                // not remove itself.
                if(messageActionPickerListener != null)
                    messageActionPickerListener.onDismiss();
            }
        });

        return view;
    }

    public void setMessageActionPickerListener(MessageActionPickerListener messageActionPickerListener) {
        this.messageActionPickerListener = messageActionPickerListener;
    }
}
