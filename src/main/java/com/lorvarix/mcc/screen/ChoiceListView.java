/*
 * Shows a list of strings over the activity and, on a tap, stores the chosen string as the
 * selected text and runs the optional callback. The selection is kept as a position. The click
 * handler recolours the rows currently on screen, and the adapter's getView repaints each row from
 * that position, so rows recycled while scrolling keep the right highlight.
 */
package com.lorvarix.mcc.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvarix.android.mcc.R;

public class ChoiceListView extends MCCView {
    private ListView mChoiceList;
    private String[] mChoices;
    private ArrayAdapter<String> mListAdapter;
    /**
     * -1 means nothing is selected yet, so no row matches it in getView.
     */
    private int mSelectedPosition = -1;

    public ChoiceListView(Context context) {
        super(context);
    }

    public ChoiceListView(Context context, Runnable onTextSelected) {
        super(context, onTextSelected);
    }

    /**
     * Resets every visible child to white before highlighting the tapped row. position indexes the
     * array passed to Draw, so mChoices must be the same array the adapter shows.
     */
    private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            for(int i = 0; i < l.getChildCount(); i++){
               l.getChildAt(i).setBackgroundColor(Color.WHITE);
            }

            v.setBackgroundColor(0xFFB5B5E5);
            mSelectedPosition = position;
            mSelectedText = mChoices[position];
            if (mOnTextSelected != null) {
                mOnTextSelected.run();
            }
        }
    };

    public ChoiceListView Draw(String[] choiceList) {
        return Draw(choiceList, null);
    }

    /**
     * The header is shown only for a non-null headerText; with null it keeps the visibility set in
     * the layout. The one-argument Draw passes null.
     */
    public ChoiceListView Draw(String[] choiceList, String headerText) {
        mChoices = choiceList;

        mView = LayoutInflater.from(mContext).inflate(R.layout.list, null, false);

        TextView lHeader = (TextView) mView.findViewById(R.id.lbl_choiceListHeader);
        if (headerText != null) {
            lHeader.setVisibility(View.VISIBLE);
            lHeader.setText(headerText);
        }

        mChoiceList = (ListView) mView.findViewById(R.id.lst_list);
        mChoiceList.setOnItemClickListener(mListItemClick);

        mListAdapter = new ArrayAdapter<String>(mContext, R.layout.list_item, choiceList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setBackgroundColor(position == mSelectedPosition ? 0xFFB5B5E5 : Color.WHITE);
                return v;
            }
        };
        mChoiceList.setAdapter(mListAdapter);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        ((Activity) mContext).addContentView(mView, p);

        return this;
    }
}
