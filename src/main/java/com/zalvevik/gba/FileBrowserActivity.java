/*
 * Shows one folder as a sorted list that the user walks through until picking a file, which goes
 * back to the caller as the result. onCreate builds the adapter over the shared files list and
 * picks the start folder. loadFiles refills that list for currentDir and sorts it. A click either
 * moves currentDir and reloads, or finishes with the chosen file. The comparator and the row
 * labels both find the ".." entry by comparing with currentDir's parent, so currentDir must be set
 * before any sort or draw.
 */
package com.zalvevik.gba;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gba.platform.BaseListFragment;
import com.zalvevik.gbafree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists one folder: a ".." entry for its parent (when it has one), its folders, then the files
 * whose names end with one of the filter extensions, ignoring case. Clicking a folder opens it and
 * clicking a file calls onFileSelected.
 *
 * Started for a result it reads the extras "title" and "filters" (a String[] of extensions such
 * as ".gba") and starts in the folder of the intent's data file.
 */
public class FileBrowserActivity extends BaseListFragment
{
    /**
     * Backing list of the adapter; every change to it is followed by notifyDataSetChanged.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private ArrayAdapter<File> fileAdapter;
    /**
     * Folder being shown; both the sort order and the row labels read it.
     */
    private File currentDir;

    /**
     * The ".." entry first, then folders, then files, each group by name ignoring case.
     */
    private final Comparator<File> order = new Comparator<File>()
    {
        public int compare(File a, File b)
        {
            // Ranks are 0, 1 and 2, so the difference stays small; e.g. a folder against a file
            // gives 1 - 2 = -1, which puts the folder first.
            int diff = rank(a) - rank(b);
            if (diff != 0)
                return diff;
            return a.getName().compareToIgnoreCase(b.getName());
        }

        private int rank(File file)
        {
            // Only the entry equal to this folder's parent ranks as "..", even though it is also a
            // directory.
            if (file.equals(currentDir.getParentFile()))
                return 0;
            return file.isDirectory() ? 1 : 2;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_browser);
        setTitle(getIntent().getStringExtra("title"));

        // Folders are shown with a trailing '/', the parent as "..".
        fileAdapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, files)
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView view = (TextView)super.getView(position, convertView, parent);
                File file = getItem(position);
                if (file.equals(currentDir.getParentFile()))
                    view.setText("..");
                else if (file.isDirectory())
                    view.setText(file.getName() + "/");
                else
                    view.setText(file.getName());
                return view;
            }
        };
        applyAdapter(fileAdapter);

        // The folder of the last file, or the storage root when there is none.
        String lastPath = getLastFilePath();
        if (lastPath != null)
            currentDir = new File(lastPath).getParentFile();
        else
            currentDir = Environment.getExternalStorageDirectory();

        // Runs last because it needs both fileAdapter and currentDir, which are set above.
        loadFiles();
    }

    /**
     * Fills the list from the current folder.
     */
    protected void loadFiles()
    {
        String[] filters = getFileFilters();
        files.clear();
        File parent = currentDir.getParentFile();
        // At a filesystem root getParentFile is null, so no ".." row is added.
        if (parent != null)
            files.add(parent);

        // listFiles() gives null for a folder that cannot be read, which leaves only "..".
        File[] list = currentDir.listFiles();
        if (list != null)
        {
            for (File file : list)
            {
                // Folders are always listed, whatever their name, so the user can move into them.
                if (file.isDirectory() || matches(file.getName(), filters))
                    files.add(file);
            }
        }
        Collections.sort(files, order);
        fileAdapter.notifyDataSetChanged();
    }

    private static boolean matches(String name, String[] filters)
    {
        // Both sides are lowered, so "Game.GBA" against ".gba" becomes "game.gba", which ends in
        // ".gba" and matches.
        name = name.toLowerCase();
        for (String filter : filters)
        {
            if (name.endsWith(filter.toLowerCase()))
                return true;
        }
        return false;
    }

    protected File getFile(int position)
    {
        return files.get(position);
    }

    /**
     * Adds a file to the shown list at its sorted place.
     */
    protected void addFile(File file)
    {
        files.add(file);
        Collections.sort(files, order);
        fileAdapter.notifyDataSetChanged();
    }

    protected void removeFile(File file)
    {
        // Removing an entry keeps the rest in order, so no new sort is needed.
        files.remove(file);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * The file whose folder the list starts in: the intent's data, or null for none.
     */
    protected String getLastFilePath()
    {
        // Only the path of the Uri is used; it names a file, and the list starts in that file's
        // parent folder.
        Uri data = getIntent().getData();
        return data != null ? data.getPath() : null;
    }

    /**
     * The extensions of the files to list, from the "filters" extra.
     */
    protected String[] getFileFilters()
    {
        return getIntent().getStringArrayExtra("filters");
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        File file = getFile(position);
        // The ".." entry is a directory too, so clicking it moves up one level.
        if (file.isDirectory())
        {
            currentDir = file;
            loadFiles();
        }
        else
        {
            onFileSelected(file);
        }
    }

    /**
     * Returns the file's Uri as the result and closes.
     */
    protected void onFileSelected(File file)
    {
        // The result Intent carries only the file Uri as its data, with no action.
        setResult(RESULT_OK, new Intent(null, Uri.fromFile(file)));
        finish();
    }
}
