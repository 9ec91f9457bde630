/*
 * A settings screen offers ECU types and fills two dependent multi-select lists from config files.
 * onCreate lists the type names found in the config directory and fills the parameter and
 * state-byte lists for the saved type, or for the first type when none is saved. A change of type
 * fills the lists again before the new value is saved. get_params parses an F_ file into
 * param_entries and a B_ file into state_entries, and fill_ps_prefs copies both into the
 * preferences. Each list uses the same strings for entries and values, so the names themselves are
 * what get stored.
 */
package com.example.delcosuite2.delco_suite2;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PrefActivity extends PreferenceActivity {
    /**
     * get_params rebuilds both lists on every call, and fill_ps_prefs reads them only after it
     * returns true.
     */
    ArrayList<String> param_entries;
    ArrayList<String> state_entries;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);
        ArrayList<String> fnames = get_fnames();


        Preference ecu_list = findPreference("list_ecutype");
        int i;

        CharSequence[] entries = new CharSequence[fnames.size()];
        CharSequence[] entriesValues = new CharSequence[fnames.size()];

        for (i=0;i<fnames.size();i++){
            entries[i]=fnames.get(i);
            // Entries and values are the same strings, so the stored list_ecutype is the type name
            // that fill_ps_prefs later receives.
            entriesValues[i]=entries[i];
        }

        ListPreference ecu_listpref = (ListPreference)ecu_list;

        ecu_listpref.setEntries(entries);
        ecu_listpref.setEntryValues(entriesValues);



        String val = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("list_ecutype","");
        // With no saved type, the first listed type is used to fill the dependent lists; with no
        // type listed they stay empty.
        if (val.compareTo("")==0){
            if (entries.length > 0)
            fill_ps_prefs((String)entries[0]);
        }
        else {
            fill_ps_prefs(val);
        }

        ecu_list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange (Preference preference, Object newValue){
                // This runs before the change is saved, and returning true lets the new type be
                // stored.
                fill_ps_prefs((String)newValue);

                return true;
            }
        });
    }

    /**
     * Returns an empty list when external storage is not mounted or DelcoSuite/Dcfg is missing;
     * otherwise returns unique type names from DelcoSuite/Dcfg.
     */
    protected ArrayList<String> get_fnames(){
        ArrayList<String> fnames = new ArrayList<String>();

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            return fnames;
        }

        String fpath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + Constants.DIR_DCFG + "/";
        File f = new File(fpath);

        File[] files = f.listFiles();
        if (files == null)
            return fnames;

        for (int i=0;i<files.length;i++){
            File file = files[i];

            // A name counts only if at least one character comes before ".dcfg".
            if (!file.getName().matches(".+\\.dcfg")){
                continue;
            }

            // Two leading characters and the five-character ".dcfg" are dropped, so "F_X1.dcfg"
            // and "B_X1.dcfg" both give "X1", and the contains check keeps one copy.
            String fname = file.getName().substring(2,(file.getName().length()-5));

            if (!fnames.contains(fname)){
                fnames.add(fname);
            }

        }

        return fnames;
    }

    protected void fill_ps_prefs(String ecu_type){
        // If get_params fails, both lists keep their earlier entries.
        if (!get_params(ecu_type)){
            return;
        }

        Preference p_list = findPreference("list_ecuparam");
        int i;

        CharSequence[] entries = new CharSequence[param_entries.size()];

        for (i=0;i<param_entries.size();i++){
            entries[i]=param_entries.get(i);
        }

        MultiSelectListPreference p_listpref = (MultiSelectListPreference)p_list;

        p_listpref.setEntries(entries);
        p_listpref.setEntryValues(entries);

        Preference sb_list = findPreference("list_ecustate");

        CharSequence[] sb_entries = new CharSequence[state_entries.size()];

        for (i=0;i<state_entries.size();i++){
            sb_entries[i]=state_entries.get(i);
        }

        MultiSelectListPreference sb_listpref = (MultiSelectListPreference)sb_list;

        sb_listpref.setEntries(sb_entries);
        sb_listpref.setEntryValues(sb_entries);
    }

    /**
     * Each type needs "F_<type>.dcfg" for parameters and "B_<type>.dcfg" for state bytes. Without
     * mounted storage, the files are looked up and read in the app assets, and the method fails
     * if either is absent.
     */
    protected boolean get_params(String ecu_type){
        String fname_f="F_"+ecu_type+".dcfg";
        String fpath_f = null;

        String fname_b="B_"+ecu_type+".dcfg";
        String fpath_b = null;

        // The lists are replaced before any early return, so fill_ps_prefs never sees the previous
        // type's data.
        param_entries = new ArrayList<String>();

        state_entries = new ArrayList<String>();

        AssetManager assetManager = null;
        // When storage is not mounted, the files are looked up by exact name in the asset root; a
        // non-null assetManager then means the assets are opened instead of the filesystem.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            assetManager = getAssets();

            String[] list;
            try {
                list = assetManager.list("");
            } catch (IOException e) {
                return false;
            }

            for (String file : list) {
                if (file.equals(fname_f)) {
                    fpath_f = file;
                }
                if (file.equals(fname_b)) {
                    fpath_b = file;
                }
            }
        }
        else {
            // On mounted storage the paths are built without checking that the files exist. A
            // missing file throws FileNotFoundException, the IOException catch absorbs it, that
            // list stays empty and the method still returns true.
            fpath_f = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + Constants.DIR_DCFG + "/" + fname_f;

            fpath_b = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + Constants.DIR_DCFG + "/" + fname_b;
        }

        if (fpath_f==null || fpath_b==null){
            return false;
        }

        InputStream fis = null;
        BufferedReader reader = null;

        try{
            fis = assetManager != null ? assetManager.open(fpath_f) : new FileInputStream(fpath_f);
            // The files are decoded as windows-1251, so their names come out as Java strings
            // whatever the device's default charset.
            reader = new BufferedReader(new InputStreamReader(fis, "windows-1251"));

            String line;
            ArrayList<String> values = new ArrayList<String>();

            while ((line = reader.readLine())!=null){
                values.add(line);
            }

            // The first 21 lines are header. Each line is split into at most 3 fields, so the name
            // in field 2 may contain commas; it is listed when field 0 is 2. A line whose field 0 is
            // not a number, such as a blank line, is skipped.
            for (int i=21;i<values.size();i++){
                String[] t=values.get(i).split(",",3);

                if (t[0].matches("\\d+") && Integer.parseInt(t[0])==2){//параметр используется
                    param_entries.add(t[2]);
                }
            }
        } catch (IOException e) {
        }
        finally {
            try{
                if (reader != null)
                    reader.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e){

            }
        }

        try{
            fis = assetManager != null ? assetManager.open(fpath_b) : new FileInputStream(fpath_b);
            reader = new BufferedReader(new InputStreamReader(fis, "windows-1251"));

            String line;
            ArrayList<String> values = new ArrayList<String>();

            while ((line = reader.readLine())!=null){
                values.add(line);
            }

            // State files have 11 header lines, and a row is listed when field 0 is 1: "1,3,Flag"
            // adds "Flag", while "0,3,Flag" is skipped.
            for (int i=11;i<values.size();i++){
                String[] t=values.get(i).split(",",3);

                if (t[0].matches("\\d+") && Integer.parseInt(t[0])==1){//параметр используется
                    state_entries.add(t[2]);
                }
            }
        } catch (IOException e) {
        }
        finally {
            try{
                if (reader != null)
                    reader.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e){

            }
        }

        return true;
    }
}
