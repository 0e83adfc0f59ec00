/*
 * A preference whose dialog browses the file system to open a file, name a file to save, or choose
 * a folder, and stores the chosen path as a string. onCreateDialogView builds the header, the
 * optional name field and the list. showDialog then finds a start directory, fills the list
 * through getDirectories and FileArrayAdapter, and handles row clicks. A folder click changes
 * mCurrentDir and refreshes the list, while a file click records the name and presses OK.
 * onDialogClosed builds the path with getValue and persists it once the change listener accepts
 * it. setDialogType and setFileExtensions must be called before the dialog is created for the
 * views and listing to follow them.
 */
package com.seldatec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectPreference extends DialogPreference {

    /** Dialog types */
    private static final int FileOpen = 0;
    private static final int FileSave = 1;
    private static final int FolderChoose = 2;

    /** Context */
    private Context mContext;

    /** Dialog type. 0 = open file, 1 = save file, 2 = choose folder */
    private int mDialogType = FileOpen;

    /** Navigation and preview options */
    private boolean mShowParentDir = true;
    private boolean mShowPreviewButton = true;

    /** String containing the accepted file extensions */
    private String mExtensions = "*.*";

    /** Directory selection views */
    private EditText mFileName;
    private ListView mSubDirsView;
    private TextView mCurrentDirView;
    /**
     * Stays null until setFileExtensions is called, and while it is null every entry is listed.
     */
    private FileFilter mFileFilter;
    private FileArrayAdapter fileArrayAdapter;

    /** Current directory displayed */
    private String mSDCardDirectory = "";
    /**
     * An empty string means no directory is known yet, and showDialog then starts at the storage
     * root. After showDialog runs, it holds a canonical path.
     */
    private String mCurrentDir = "";
    /**
     * The same list object is given to the adapter, so updateDirectory refills it rather than
     * replacing it.
     */
    private List<FileDetails> mSubDirs = null;
    /**
     * Holds only the name, without a directory. getValue joins it to mCurrentDir.
     */
    private String selected_file_name = "";

    /**
     * Constructor
     * 
     * @param context Context
     * @param attrs Attributes
     */
    public FileSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSDCardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        try {
            // The path is made canonical so it matches the canonical mCurrentDir that showDialog
            // sets, for the storage-root test in getDirectories.
            mSDCardDirectory = new File(mSDCardDirectory).getCanonicalPath();
        } catch (IOException ioe) {
            // if this fails, mSDCardDirectory will be the same as above
        }
    }

    /*
     * (non-Javadoc)
     * @see android.preference.DialogPreference#onCreateDialogView()
     */
    @Override
    protected View onCreateDialogView() {

        LinearLayout mainLayout = new LinearLayout(mContext);

        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // Create new directory button
        if (mDialogType == FolderChoose || mDialogType == FileSave) {
            Button newDirButton = new Button(mContext);
            newDirButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            newDirButton.setText("New Folder");
            newDirButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final EditText input = new EditText(mContext);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(
                            "New Folder Name").setView(input).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable newDir = input.getText();
                                    // The typed name is appended to mCurrentDir as a single path
                                    // part.
                                    String newDirName = newDir.toString();
                                    // Create new directory
                                    if (createSubDir(mCurrentDir + "/" + newDirName)) {
                                        // Navigate into the new directory
                                        mCurrentDir += "/" + newDirName;
                                        updateDirectory();
                                    } else {
                                        // Also shown when the folder already exists, because
                                        // createSubDir returns false in that case.
                                        Toast.makeText(mContext,
                                                "Failed to create '" + newDirName + "' folder",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }

            });
            mainLayout.addView(newDirButton);
        }

        /** Display current directory */
        mCurrentDirView = new TextView(mContext);
        mCurrentDirView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        mCurrentDirView.setBackgroundColor(Color.DKGRAY);
        mCurrentDirView
                .setTextColor(mContext.getResources().getColor(android.R.color.white));
        mCurrentDirView.setGravity(Gravity.CENTER_VERTICAL);
        // showDialog later replaces this text with the resolved directory plus the extension
        // pattern.
        mCurrentDirView.setText(mCurrentDir);
        mainLayout.addView(mCurrentDirView);

        /** File name field if opening or saving */
        if (mDialogType == FileOpen || mDialogType == FileSave) {
            // The name field exists only in open and save modes. Code that writes to it either
            // checks the type or runs on file rows, which are listed only in those modes.
            mFileName = new EditText(mContext);
            mFileName.setText(selected_file_name);
            mainLayout.addView(mFileName);
        }

        /** Display sub directories */
        mSubDirsView = new ListView(mContext);
        mainLayout.addView(mSubDirsView);

        return mainLayout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        String fileName = "";
        if (restorePersistedValue) {
            // For example, "/sdcard/music/a.mp3" sets mCurrentDir to "/sdcard/music" and the
            // selected name to "a.mp3". A stored value with no "/" leaves both unchanged.
            fileName = shouldPersist() ? getPersistedString("") : "";

            int lsp = fileName.lastIndexOf("/");
            if (lsp != -1) {
                mCurrentDir = fileName.substring(0, lsp);
                selected_file_name = fileName.substring(lsp + 1, fileName.length());
            }
        } else {
            // Stores the declared default as the first value.
            persistString((String) defaultValue);
        }
    }

    @Override
    public void showDialog(Bundle state) {
        // The superclass builds the dialog through onCreateDialogView here, so the header and list
        // views used below already exist.
        super.showDialog(state);

        String startDir = mCurrentDir.equals("") ? mSDCardDirectory : mCurrentDir;
        // Walk up until an existing directory is found
        File tmpFile = new File(startDir);
        // Climbs parents until it reaches a real directory: a start of "/sdcard/a/gone" becomes
        // "/sdcard/a".
        while (!tmpFile.exists() || !tmpFile.isDirectory()) {
            startDir = tmpFile.getParent();
            tmpFile = new File(startDir);
        }

        try {
            startDir = new File(startDir).getCanonicalPath();
        } catch (IOException ioe) {
            // If the path cannot be made canonical, the list is left without an adapter.
            return;
        }

        mCurrentDir = startDir;
        // The header shows the directory and the pattern, for example "/sdcard/music  [*.mp3]".
        mCurrentDirView.setText(mCurrentDir + "  [" + mExtensions + "]");
        mSubDirs = getDirectories(mCurrentDir);
        fileArrayAdapter = new FileArrayAdapter(mContext, R.layout.file_details, mSubDirs);
        mSubDirsView.setAdapter(fileArrayAdapter);

        mSubDirsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mSubDirsView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                         
                
                // The data string tells the row kind apart: "Parent Directory", "Folder", or a
                // byte count for a file.
                FileDetails f = fileArrayAdapter.getItem(position);
                
                if (f.data.equalsIgnoreCase("parent directory")
                        || f.data.equalsIgnoreCase("folder")) {
                    // Moving into a directory clears any chosen name.
                    selected_file_name = "";
                    mCurrentDir = f.path;
                    updateDirectory();                    
                } else { // file
                    // File rows are listed only in open and save modes, so the name field exists
                    // here.
                    selected_file_name = f.name;                    
                    mFileName.setText(selected_file_name);
                    AlertDialog dialog = ((AlertDialog) getDialog());
                    Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Pressing the positive button closes the dialog with a positive result, which
                    // leads into onDialogClosed, where the path is persisted.
                    ok.performClick();
                }
                // Display the selected file name in bottom text box                
                if (mDialogType == FileSave || mDialogType == FileOpen) 
                    mFileName.setText(selected_file_name);

            }
        });
    }

    /**
     * Lists the entries of a directory, leaving out hidden ones and applying the extension filter
     * when one is set. Folders come first and files follow, each group sorted by lowercase name,
     * and files are added only in open and save modes.
     */
    private List<FileDetails> getDirectories(String dir) {
        List<FileDetails> dirs = new ArrayList<FileDetails>();
        List<FileDetails> files = new ArrayList<FileDetails>();

        // Any exception here is swallowed, including a failed listing that leaves contents null.
        // The method then returns whatever entries were gathered before it.
        try {
            File dirFile = new File(dir);
            File[] contents;
                        
            if (mFileFilter != null) 
                contents = dirFile.listFiles(mFileFilter);
            else
                contents = dirFile.listFiles();
            
            // Add the parent directory if permitted
            if ((mShowParentDir || !mCurrentDir.equalsIgnoreCase(mSDCardDirectory))
                    && !"/".equals(mCurrentDir)) {
                // The entry is left out at "/", and also at the storage root when mShowParentDir
                // is false. Its path is the listed directory's parent.
                dirs.add(new FileDetails("..", "Parent Directory", dirFile.getParent()));
            }

            // A missing path or a plain file yields only the parent entry.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return dirs;
            }

            for (File content : contents) {
                if (content.isDirectory() && !content.isHidden()) {
                    // The "Folder" data string is what both the adapter and the click handler test
                    // for.
                    dirs.add(new FileDetails(content.getName(), "Folder", content.getAbsolutePath()));
                } else if (mDialogType == FileOpen || mDialogType == FileSave) {
                    if (!content.isHidden())
                        files.add(new FileDetails(content.getName(), Long.toString(content.length()), content.getAbsolutePath()));
                }
            }
        } catch (Exception e) {

        }

        // FileDetails compares lowercase names, so ".." sorts ahead of names starting with letters
        // or digits.
        Collections.sort(dirs);
        Collections.sort(files);
        dirs.addAll(files);

        return dirs;
    }

        
    /**
     * Needs showDialog to have run first, because it relies on mSubDirs and the adapter that
     * showDialog creates.
     */
    private void updateDirectory() {
        mSubDirs.clear();
        mSubDirs.addAll(getDirectories(mCurrentDir));
        mCurrentDirView.setText(mCurrentDir + "  [" + mExtensions + "]");
        fileArrayAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancel, or a preference that does not persist, keeps the old value.
        if (positiveResult && shouldPersist()) {
            // In save mode the name typed in the field is the file to save.
            if (mDialogType == FileSave)
                selected_file_name = mFileName.getText().toString();
            String fileName = getValue();
            // If the change listener returns false, the new path is not stored.
            if (callChangeListener(fileName)) {
                persistString(fileName);
            }
        }
    }

    /**
     * Get the current value.
     * 
     * @return Directory name if a directory is being chosen, or file name if a file is being chosen or saved
     */
    public String getValue() {
        // In open and save modes, an empty name gives an empty result and an empty directory gives
        // the bare name. A directory of "/" with "x" gives "/x", and "/sdcard" with "x" gives
        // "/sdcard/x".
        if ((mDialogType == FileOpen) || (mDialogType == FileSave)) {
            if ("".equals(selected_file_name))
                return selected_file_name;
            else if ("".equals(mCurrentDir))
                return selected_file_name;
            else if ("/".equals(mCurrentDir))
                return mCurrentDir + selected_file_name;
            else
                return mCurrentDir + "/" + selected_file_name;
        } else {
            // In folder mode, the value is the directory being shown.
            return mCurrentDir;
        }
    }

    /**
     * Returns false if the path already exists or mkdir fails. mkdir creates only the last level,
     * so the parent must already exist.
     */
    private boolean createSubDir(String newDir) {
        File newDirFile = new File(newDir);

        if (!newDirFile.exists()) {
            return newDirFile.mkdir();
        }
        return false;
    }

    /**
     * The pattern is shown in the header and used by the filter. Directories always pass, and
     * names with no dot are rejected. Any other name passes when its last dot and what follows,
     * such as ".mp3", appears anywhere in the pattern string.
     */
    public void setFileExtensions(String ext) {
        mExtensions = ext;

        /* Configure a file filter to only display certain extensions */
        mFileFilter = new FileFilter() {

            public boolean accept(File file) {
                // Accept all directories
                if (file.isDirectory()) {
                    return true;
                } else if (!file.getName().contains("."))
                    return false; // if no extension
                else if (mExtensions.contains(file.getName().substring(
                        file.getName().lastIndexOf("."))))
                    return true;
                else
                    return false;
            }

        };
    }

    public void setDialogType(String dType) {
        // Any unrecognised name falls back to FileOpen.
        if (dType.equals("FileOpen"))
            mDialogType = FileOpen;
        else if (dType.equals("FileSave"))
            mDialogType = FileSave;
        else if (dType.equals("FolderChoose"))
            mDialogType = FolderChoose;
        else
            mDialogType = FileOpen;

        mShowParentDir = true;
        mShowPreviewButton = false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // The saved state wraps the superclass state and adds three ints to the parcel.
        final SavedState myState = new SavedState(superState);
        
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state of any other class goes to the superclass as it is.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }
    
    private static class SavedState extends BaseSavedState {

        int sMin;
        int sMax;
        int sValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Reads the three ints in the same order that writeToParcel writes them.
            sMin = source.readInt();
            sMax = source.readInt();
            sValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(sMin);
            dest.writeInt(sMax);
            dest.writeInt(sValue);
        }

        /**
         * Parcelable uses this to rebuild saved states from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
