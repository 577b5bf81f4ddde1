/*
 * Builds a settings screen's server picker and a status summary line. At creation it asks the
 * client to discover servers, then lists each broadcast's address as a label and its JSON text as
 * the matching value. It picks an initial selection: the highest-priority broadcast, unless a
 * current server is found while donator or trial status holds. A saved manual entry is then
 * appended, and a stored selection is restored if nothing was chosen. The manual-entry listener
 * rebuilds the picker from snapshot lists plus the newly typed server. When the view is destroyed,
 * an empty result is posted to the parent under "requestKey".
 */
package com.brasanex.dorvavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Server lists captured at creation, which the manual-entry listener copies so each new manual
     * value is appended to them: the discovered servers and a restored saved selection, without the
     * manual entry, which a new manual value replaces.
     */
    List<String> initialListItems = null;
    List<String> initialEntryItems = null;
    /**
     * Progress indicator from the parent layout, hidden once this view is created; stays null if
     * the view had no parent then.
     */
    ProgressBar bar;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        NextPvrClient nextPvrClient = NextPvrClient.GetInstance();
        nextPvrClient.Discover();
        List<String> listItems = new ArrayList<>();
        List<String> entryItems = new ArrayList<>();
        // initial is the index into listItems to select, or -1 for none; once hasCurrent is set,
        // priorities stop affecting it. For example, priorities 1, 5, 3 with no current server
        // give initial 1.
        int initial = -1; int priority = -1; boolean hasCurrent = false;
        for (int i=0; i<nextPvrClient.broadcasts.length(); i++) {
            try {
                JSONObject broadcast = nextPvrClient.broadcasts.getJSONObject(i);
                String address = broadcast.getString("address");
                // Broadcasts without a "priority" key can only be chosen by being current.
                if (!hasCurrent && broadcast.has("priority")) {
                    int newPriority = broadcast.getInt("priority");
                    if (newPriority > priority) {
                        priority = newPriority;
                        initial = i;
                    }
                }
                // A current server overrides any priority choice, but only while donator or trial
                // status holds.
                if (nextPvrClient.IsCurrent(address) && nextPvrClient.IsDonatorOrTrial()) {
                    initial = i;
                    hasCurrent = true;
                    priority = -1;
                }
                // Both adds come after every lookup that can throw, so a bad broadcast is skipped
                // entirely and the two lists stay index-aligned.
                listItems.add(address);
                entryItems.add(broadcast.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The snapshot is taken before the saved manual entry is appended, so a new manual value
        // replaces it rather than adding beside it.
        initialEntryItems = new ArrayList<>(); initialListItems = new ArrayList<>();
        initialEntryItems.addAll(entryItems); initialListItems.addAll(listItems);
        EditTextPreference ep = findPreference("manual");
        ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String oldValue = ((EditTextPreference)preference).getText();
                // An unchanged value is accepted without rebuilding the picker.
                if ((oldValue != null && oldValue.equals(newValue))) return true;
                // A null result means the text could not be parsed, which shows a toast and
                // rejects the edit.
                JSONObject broadcast = nextPvrClient.ManualFormat(newValue.toString());
                if (broadcast != null) {
                    try {
                        // A loopback address is accepted as the setting but not added to the
                        // picker.
                        if (!broadcast.getString("address").equals("127.0.0.1")) {
                            List<String> copyEntryItems = new ArrayList<>();
                            List<String> copyListItems = new ArrayList<>();
                            copyEntryItems.addAll(initialEntryItems);
                            copyListItems.addAll(initialListItems);
                            copyListItems.add(broadcast.getString("address"));
                            copyEntryItems.add(broadcast.toString());
                            ListPreference lp = findPreference("broadcast");
                            CharSequence[] entries = copyListItems.toArray(new CharSequence[listItems.size()]);
                            CharSequence[] entryValues = copyEntryItems.toArray(new CharSequence[entryItems.size()]);
                            lp.setEntries(entries);
                            lp.setEntryValues(entryValues);
                            // A single entry means the new manual server is the only one, so a
                            // picker disabled as empty is re-enabled.
                            if (copyEntryItems.size() == 1) {
                                lp.setTitle("Set NextPVR server");
                                lp.setSelectable(true);
                            }

                        }
                        return true;
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // Returning false keeps the previous text.
                        return false;
                    }
                }
                else {
                    Toast.makeText(getContext(), "Incorrect syntax", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });
        if (ep != null && ep.getText() != null) {
            String manual = ep.getText();
            JSONObject broadcast = nextPvrClient.ManualFormat(manual);
            if (broadcast != null) {
                try {
                    listItems.add(broadcast.getString("address"));
                    entryItems.add(broadcast.toString());
                    // A current manual server becomes the selection, replacing any discovery
                    // choice, with no donator check.
                    if (nextPvrClient.IsCurrent(broadcast.getString("address")))
                        initial = listItems.size() - 1;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        ListPreference lp = findPreference("broadcast");
        // A stored selection is restored only when nothing else was chosen; it is also added to
        // the snapshots so later manual edits keep it.
        if (lp != null && lp.getValue() != null && initial == -1) {
            try {
                JSONObject broadcast = new JSONObject(lp.getValue());
                String address = broadcast.getString("address");
                listItems.add(address);
                // The stored string is reused verbatim so the entry value matches the saved value.
                entryItems.add(lp.getValue());
                initialListItems.add(address); initialEntryItems.add(lp.getValue());
                initial = listItems.size() - 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String currentAddress = "Unknown";
        if (listItems.size() != 0) {
            CharSequence[] entries = listItems.toArray(new CharSequence[listItems.size()]);
            CharSequence[] entryValues = entryItems.toArray(new CharSequence[entryItems.size()]);
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
            // currentAddress stays "Unknown" when no entry was selected.
            if (initial != -1) {
                lp.setValueIndex(initial);
                currentAddress = listItems.get(initial);
            }
        }
        else {
            // With no entries, the picker is shown as empty and cannot be opened.
            lp.setTitle("No servers found");
            lp.setSelectable(false);
        }
        Preference p = findPreference("license");
        p.setTitle("Installation information Version: 2.1.14");
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        // installed is in seconds, so 1,000 becomes 1,000,000 milliseconds.
        calendar.setTimeInMillis(NextPvrClient.installed * 1000L);
        // The default zone's offset at that instant is added to the time before formatting.
        calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date currentDate = calendar.getTime();
        String summary = String.format("%s Donator: %s  Server: %s Online %s", sdf.format(currentDate), nextPvrClient.IsDonator(), currentAddress, nextPvrClient.valid.toString());
        p.setSummary(summary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bar is only looked up when the view already has a parent.
        if (view.getParent() != null) {
            bar = ((ViewGroup) view.getParent()).findViewById(R.id.indeterminateBar);
            bar.setVisibility(View.GONE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bundle result = new Bundle();
        findPreference("broadcast");
        // The empty bundle signals the parent listening on "requestKey" that this screen closed.
        getParentFragmentManager().setFragmentResult("requestKey", result);
    }
}
