/*
 * Lists one folder at a time as rows of subfolders and .txt files, keeping each row's label in
 * entries and its full path in paths at the same index, so a tapped position maps straight to a
 * path. onCreate opens the folder saved under the currentfolder preference. onListItemClick opens
 * readable folders and saves them, or asks to confirm a file. onBackPressed walks currentPath up
 * one level. showFolder rebuilds both lists and the adapter on every call.
 */
package com.minevan.rhythmengineer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Browser extends ListActivity
{
	/**
	 * Row labels and full paths are parallel lists that showFolder replaces together, so position
	 * i of one matches position i of the other.
	 */
	private List<String> entries = null;
	private List<String> paths = null;
	private TextView pathView;
	private String rootPath = "/";
	String emptyText = "";

	String currentPath = "";
	String previousPath = "";

	String savedFolder = "/";

	String fileTypeTag = "TYPE1";

	void showFolder(String newPath)
	{
		pathView.setText("> " + newPath);

		entries = new ArrayList<String>();
		paths = new ArrayList<String>();
		File currentFolder = new File(newPath);
		// listFiles gives null for a path that is not a readable folder. The try block then falls
		// back first to / and then to external storage, which also replaces savedFolder.
		File[] folders = currentFolder.listFiles();

		try
		{
			if(folders == null) {currentFolder = new File("/"); folders = currentFolder.listFiles();}
			if (folders == null) {savedFolder = Environment.getExternalStorageDirectory().toString(); folders = new File(savedFolder).listFiles();}

			Arrays.sort(folders);
			// The comparator sort on an object array is stable, so files that FileComparator ranks
			// as equal keep the name order from the first sort.
			Arrays.sort(folders, new FileComparator(this));

			// In case there is an up-folder from the folder listed, which may be a fallback

			if(!currentFolder.getPath().equals(rootPath))
			{
				entries.add(rootPath);
				paths.add(rootPath);
				entries.add("../");
				paths.add(currentFolder.getParent());
			}

			// Add all subfolders and .txt files

			for(int i=0;i<folders.length;i++)
			{
				File thisFolder = folders[i];
				if( (thisFolder.isDirectory()==false && thisFolder.getName().endsWith(".txt")==false)) continue;

				if(thisFolder.isDirectory()==true || thisFolder.getName().endsWith(".txt")==true) {paths.add(thisFolder.getPath());}
				if(thisFolder.isDirectory()==true) {entries.add(thisFolder.getName() + "/");}
				else if(thisFolder.getName().endsWith(".txt")==true){entries.add(thisFolder.getName());}
			}

			ArrayAdapter<String> folderItems = new ArrayAdapter<String>(this, R.layout.row,entries);

			setListAdapter(folderItems);

		}
		// An unlistable folder shows an empty list, so no row points past paths.
		catch (Exception e)	{setListAdapter(new ArrayAdapter<String>(this, R.layout.row,entries));}

	}

	@Override
	public void onBackPressed()
	{
		try
		{
			String prefolder = "/";
			if(currentPath.equals("/")==true) {super.onBackPressed();}
			else
			{
				// Strips the last path segment: /sdcard/Music becomes /sdcard, while /sdcard has
				// its only slash at 0 and becomes /. While currentPath is still empty from
				// start-up, lastIndexOf gives -1, substring throws and the catch closes the
				// activity.
				if(currentPath.lastIndexOf("/")!=0) {prefolder = currentPath.substring(0,currentPath.lastIndexOf("/"));}
				currentPath = prefolder;
				showFolder(currentPath);
			}
		}
		catch (Exception e)	{super.onBackPressed();}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		// === Get saved folder

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		savedFolder = sharedPrefs.getString("currentfolder","/");
		if(savedFolder.equals("/")) {savedFolder=Environment.getExternalStorageDirectory().toString();}

		// pathView must be set before showFolder runs, because showFolder writes the path header
		// into it.
		pathView = (TextView) findViewById(R.id.path);

		showFolder(savedFolder);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = new File(paths.get(position));

		// currentPath changes even when the row is a file or an unreadable folder, so a later back
		// press starts from that path.
		previousPath = currentPath;
		currentPath = paths.get(position);

		if (file.isDirectory()) 
		{
			if (file.canRead())
			{
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor ed = sharedPrefs.edit();
				ed.putString("currentfolder",paths.get(position));
				// commit writes the folder synchronously, so the next onCreate reopens it.
				ed.commit();

				showFolder(paths.get(position));
				
			}
			else 
			{
				new AlertDialog.Builder(this).setTitle("Can not open folder: [" + file.getName() + "]").setPositiveButton("OK", new BrowserCancelListener(this)).show();
			}
		} 
		else 
		{
			new AlertDialog.Builder(this).setTitle("Select " + file.getName() + "?").setPositiveButton( "OK", new BrowserSelectListener(this)).show();
		}
	}
}
