/*
 * Shows profile names as a single-choice list backed by an XML file and lets the user add, edit
 * and delete profiles from the options and context menus. Names are read once in onCreate, and the
 * whole file is rewritten from the adapter after each add or delete. What selecting, editing,
 * deleting and the active profile mean is left to the subclass through the four abstract hooks.
 * Both menus enable delete only for rows above position 0, so the first entry stays.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevik.gba.platform.BaseListFragment;
import com.zalvevik.gbafree.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Activity that enables select/manage profiles.
 */
public abstract class ProfileListActivity extends BaseListFragment {
  /**
   * Dialog used to create a new profile.
   */
  public static class NewProfileDialog extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      View view = getActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
      TextView nameTextView = (TextView) view.findViewById(R.id.name);
      // The name field starts with a default name the user can edit.
      nameTextView.setText(R.string.profile_name_default);

      return new AlertDialog.Builder(getActivity()).setTitle(R.string.new_profile)
          .setView(view).setPositiveButton(android.R.string.ok, this)
          .setNegativeButton(android.R.string.cancel, null).create();
    }

    public void onClick(DialogInterface dialog, int button) {
      String name = ((TextView) ((Dialog)dialog).findViewById(R.id.name)).getText().toString();
      // The host activity must be a ProfileListActivity or this cast throws ClassCastException;
      // addProfile validates the name.
      ProfileListActivity activity = (ProfileListActivity) getActivity();
      activity.addProfile(name);
    }
  }

  /**
   * XML file of profile elements, each with a name attribute; loadProfiles reads it and
   * saveProfiles overwrites it.
   */
  private final File profilesFile;
  private ArrayAdapter<String> profileAdapter;

  public ProfileListActivity(File profilesFile) {
    this.profilesFile = profilesFile;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ArrayList<String> profiles = loadProfiles();
    if (profiles.isEmpty()) {
      // Keeps the list non-empty, so position 0 exists for the initial check and for the fallback
      // after a delete.
      profiles.add("Default");
    }

    profileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, profiles);
    applyAdapter(profileAdapter);

    ListView listView = obtainListView();
    // Routes long presses on rows to onCreateContextMenu here.
    listView.setOnCreateContextMenuListener(this);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onProfileSelected(profileAdapter.getItem(position));
      }
    });

    // The name from getActiveProfileName is looked up; if it is not in the list, the first entry is
    // checked and "Default" is reported as selected.
    int position = indexOfProfile(getActiveProfileName());

    if (position < 0) {
      position = 0;
      onProfileSelected("Default");
    }

    listView.setItemChecked(position, true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.profiles, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem item = menu.findItem(R.id.menu_delete_profile);
    // getCheckedItemPosition returns INVALID_POSITION (-1) when nothing is checked, so delete is
    // off then as well as for the first row.
    item.setEnabled(obtainListView().getCheckedItemPosition() > 0);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Edit and delete act on the checked row.
    int position = obtainListView().getCheckedItemPosition();

    switch (item.getItemId()) {
      case R.id.menu_new_profile: {
        new NewProfileDialog().show(getSupportFragmentManager(), null);
        break;
      }

      case R.id.menu_edit_profile: {
        if (position != ListView.INVALID_POSITION) {
          onProfileEdit(profileAdapter.getItem(position));
        }
        break;
      }

      case R.id.menu_delete_profile: {
        if (position != ListView.INVALID_POSITION) {
          deleteProfile(position);
        }
        break;
      }

      default: {
        return super.onOptionsItemSelected(item);
      }
    }

    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    getMenuInflater().inflate(R.menu.profiles_context, menu);
    MenuItem item = menu.findItem(R.id.menu_delete_profile);
    item.setEnabled(info.position > 0);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The position is the long-pressed row, which may differ from the checked one.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
      case R.id.menu_edit_profile: {
        onProfileEdit(profileAdapter.getItem(info.position));
        break;
      }

      case R.id.menu_delete_profile: {
        deleteProfile(info.position);
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Returns the names of all loaded profiles.
   */
  protected ArrayList<String> loadProfiles() {
    ArrayList<String> profiles = new ArrayList<String>();

    // A missing file yields an empty list silently; any other failure is printed and the names
    // read so far are returned.
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder parser = factory.newDocumentBuilder();
      Document document = parser.parse(profilesFile);
      Element rootElement = document.getDocumentElement();

      // Profile elements at any depth under the root are read, in document order.
      NodeList nodes = rootElement.getElementsByTagName("profile");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element element = (Element) nodes.item(i);
        String name = element.getAttribute("name");
        profiles.add(name);
      }
    } catch (FileNotFoundException ignored) {
    } catch (Exception e) {
      e.printStackTrace();
    }

    return profiles;
  }

  protected void saveProfiles() {
    try {
      BufferedOutputStream output = null;

      try {
        output = new BufferedOutputStream(new FileOutputStream(profilesFile));

        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
          // Indented output is optional; a serializer that rejects the feature with
          // IllegalStateException still writes plain output.
          xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        } catch (IllegalStateException ignored) {
        }
        xmlSerializer.setOutput(output, "UTF-8");

        xmlSerializer.startDocument(null, null);
        xmlSerializer.startTag(null, "profiles");

        // Writes in adapter order, so the file mirrors the list as displayed.
        for (int i = 0, profileCount = profileAdapter.getCount(); i < profileCount; i++) {
          xmlSerializer.startTag(null, "profile");
          xmlSerializer.attribute(null, "name", profileAdapter.getItem(i));
          xmlSerializer.endTag(null, "profile");
        }

        xmlSerializer.endTag(null, "profiles");
        xmlSerializer.endDocument();
      } finally {
        if (output != null) {
          // Closing in finally releases the file even when serialization throws; errors are only
          // printed.
          output.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Exact, case-sensitive match; returns -1 when absent.
   */
  private int indexOfProfile(String profileName) {
    for (int i = 0, profileCount = profileAdapter.getCount(); i < profileCount; i++) {
      if (profileAdapter.getItem(i).equals(profileName)) {
        return i;
      }
    }

    return -1;
  }

  boolean addProfile(String profileName) {
    // Surrounding spaces are dropped before the empty and duplicate checks, so "  Work " is stored
    // as "Work".
    profileName = profileName.trim();

    if (profileName.isEmpty()) {
      Toast.makeText(this, R.string.profile_name_invalid, Toast.LENGTH_LONG).show();
      return false;
    }

    if (indexOfProfile(profileName) < 0) {
      profileAdapter.add(profileName);
      saveProfiles();
      // The new profile is appended, so it is the last row; it is then checked, selected and
      // opened for editing.
      int position = profileAdapter.getCount() - 1;
      obtainListView().setItemChecked(position, true);

      onProfileSelected(profileName);
      onProfileEdit(profileName);
      return true;
    }

    Toast.makeText(this, R.string.profile_name_duplicated, Toast.LENGTH_LONG).show();
    return false;
  }

  private void deleteProfile(int position) {
    String name = profileAdapter.getItem(position);
    // The subclass is told before the name leaves the list.
    onProfileDeleted(name);

    ListView listView = obtainListView();
    int checked = listView.getCheckedItemPosition();
    profileAdapter.remove(name);
    saveProfiles();

    // Keeps the check on the same profile: deleting the checked row falls back to row 0, and
    // deleting a row above it shifts it up, so checked 3 with row 1 deleted becomes 2.
    if (checked == position) {
      checked = 0;
    } else if (checked > position) {
      checked--;
    }

    listView.setItemChecked(checked, true);

    // The subclass hears of the selection even when it did not change.
    onProfileSelected(profileAdapter.getItem(checked));
  }

  protected abstract void onProfileSelected(String profileName);

  protected abstract void onProfileDeleted(String profileName);

  protected abstract void onProfileEdit(String profileName);

  protected abstract String getActiveProfileName();
}
