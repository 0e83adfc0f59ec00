/*
 * Builds the list rows for the file selection dialog from FileDetails entries. Each row is
 * inflated from the layout id passed in and gets an icon and two text lines. Both are chosen by
 * the entry's data string, which marks a parent directory or a folder, or else holds a file size
 * in bytes. FileSelectPreference supplies the list and reads clicked entries back through getItem.
 */
package com.seldatec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter for the file selection dialog
 */
public class FileArrayAdapter extends ArrayAdapter<FileDetails> {

    private Context mContext;
    private int mID;
    /**
     * The caller's list is kept and read directly. Refilling it in place and then calling
     * notifyDataSetChanged updates the rows.
     */
    private List<FileDetails> mItems;

    /**
     * Constructor
     * 
     * @param context Calling context
     * @param textViewResourceId Text view ID
     * @param objects Data to be used
     */
    public FileArrayAdapter(Context context, int textViewResourceId, List<FileDetails> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mID = textViewResourceId;
        mItems = objects;
    }

    /*
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public FileDetails getItem(int i) {
        return mItems.get(i);
    }

    /*
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row when one is given and inflates a new one only when convertView is
        // null.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mID, null);
        }

        FileDetails f = mItems.get(position);
        if (f != null) {
            
            ImageView im = (ImageView) v.findViewById(R.id.file_details_img);
            TextView t1 = (TextView) v.findViewById(R.id.file_details_text1);
            TextView t2 = (TextView) v.findViewById(R.id.file_details_text2);
           

            // The kind checks ignore case, so the "Parent Directory" and "Folder" strings set by
            // FileSelectPreference match.
            if (f.data.equalsIgnoreCase("parent directory")) {
                im.setImageResource(R.drawable.back32);
                if (t1 != null)
                    t1.setText(f.name);
                if (t2 != null)
                    t2.setText("");
            } else if (f.data.equalsIgnoreCase("folder")) { // set folder information
                im.setImageResource(R.drawable.folder);                
                if (t1 != null)
                    t1.setText(f.name);
                if (t2 != null)
                    t2.setText(f.data);
            } else { // set file information
                
                im.setImageResource(R.drawable.whitepage32);
                
                // Any other data must be a decimal byte count, or parseLong throws
                // NumberFormatException. For example, "2048" is shown as "2 kB".
                long fileSize = Long.parseLong(f.data);
                String unit = " B";
                
                // Divides by 1024 once the size reaches it: 1500 bytes shows as "1 kB", 2,000,000
                // as "1 MB". Integer division truncates.
                if (fileSize > 1023) {
                    fileSize /= 1024;
                    unit = " kB";
                }

                if (fileSize > 1023) {
                    fileSize /= 1024;
                    unit = " MB";
                }

                if (t1 != null)
                    t1.setText(f.name);
                if (t2 != null)
                    t2.setText(Long.toString(fileSize) + unit);
            }
        }
        return v;
    }
}
