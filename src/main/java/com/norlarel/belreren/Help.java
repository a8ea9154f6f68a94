/*
 * Shows help pages as a list of titles and a WebView that loads HTML from the app's assets. In a
 * layout with a visible content pane both appear side by side and a tap reloads the pane;
 * otherwise each tap starts HelpContent, a separate activity that only passes the page URL from
 * its intent to its own viewer fragment. Callers can preselect a page through the "file" extra
 * that buildHelpIntent sets. An options menu adds an About dialog whose links can be tapped.
 */
package com.norlarel.belreren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlarel.belreren.util.Prefs;
import com.belreren.dynavox.phone.R;

public class Help extends FragmentActivity {
    public static final String EXTRA_HELP_FILE = "file";
    
    public static final String HELP_FILE_NEW = "new";
    
    public static final String HELP_FILE_MMS = "mms";
    
    /**
     * Pass HELP_FILE_NEW or HELP_FILE_MMS; other values leave the first list item selected.
     */
    public static Intent buildHelpIntent(Context c, String file){
        return (new Intent(c, Help.class)).putExtra(EXTRA_HELP_FILE, file);
    }

    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        setContentView(R.layout.help);
        // The action bar exists only from Honeycomb on, so the Up arrow is enabled only there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        // Up closes this activity instead of navigating to a parent.
        if(id == android.R.id.home){
            finish();
        }
        else if(id == R.id.options_about){
            showAboutDialog();
        }else{
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
        
    private void showAboutDialog(){
        // The About text is HTML from a string resource, so its links become spans.
        Spanned s = Html.fromHtml(getString(R.string.about));
        Dialog d = new AlertDialog.Builder(this).setMessage(s)
                .setCancelable(false).setIcon(R.drawable.icon).setTitle("Tablet Talk")
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        d.show();

        // Must call show() prior to fetching text view
        d.findViewById(android.R.id.message).setClickable(true);
        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }
    
    public static class HelpFragment extends ListFragment
    {
        /**
         * Index into the help title list; 0 unless restored or preselected.
         */
        int mCurCheckPosition = 0;
        boolean mDualPane;

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            setListAdapter(new ArrayAdapter<CharSequence>(getActivity(),  R.layout.simple_list_item_activated_compat, getResources().getStringArray(R.array.help_html_title)));

            View contentFrame = getActivity().findViewById(R.id.content);
            // A visible content pane means the details are shown beside the list instead of in
            // HelpContent.
            mDualPane = contentFrame != null && contentFrame.getVisibility() == View.VISIBLE;

            // Saved state wins over the intent extra, so a rotation keeps the user's own choice.
            if(savedInstanceState != null) {
                // Restore last state for checked position.
                mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
            }
            else {
                String file = getActivity().getIntent().getStringExtra(EXTRA_HELP_FILE);
                if(file != null) {
                    // "mms" selects item 3 and "new" item 1; any other value keeps 0.
                    if(HELP_FILE_MMS.equals(file))
                        mCurCheckPosition = 3;
                    else if(HELP_FILE_NEW.equals(file))
                        mCurCheckPosition = 1;

                    // In single pane a preselected file opens straight away in HelpContent, so the
                    // user lands on the page rather than the list; dual pane shows it below.
                    if(!mDualPane) {
                        showDetails(mCurCheckPosition);
                    }
                }
            }

            if(mDualPane) {
                // In dual-pane mode, the list view highlights the selected item.
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                getListView().setItemChecked(mCurCheckPosition, true);
                // Make sure our UI is in the correct state.
                showDetails(mCurCheckPosition);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putInt("curChoice", mCurCheckPosition);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id)
        {
            showDetails(position);
        }

        void showDetails(int index)
        {
            String filename;
            if(index == 0) {
                filename = AppStoreType.getFaqPage(AppStoreType.getAppStoreType());
            }
            else if(index == 7) {
                if(Prefs.getPreferences(getActivity()).getType() == Settings.TYPE_PHONE) {
                    filename = "settings_phone.html";
                }
                else {
                    filename = "settings_tablet.html";
                }
            }
            else {
                String[] files = getResources().getStringArray(R.array.help_html_file);
                filename = files[index];
            }

            String file = "file:///android_asset/" + filename;

            // Recorded before display so onSaveInstanceState keeps the latest choice.
            mCurCheckPosition = index;

            HelpContentFragment viewer = (HelpContentFragment)getFragmentManager().findFragmentById(R.id.content);
            // isInLayout is true only for a fragment placed by the layout XML, so a content pane
            // exists and the page loads in place.
            if(viewer != null && viewer.isInLayout()) {
                viewer.updateUrl(file);
            }
            else {
                // Otherwise launch a new activity to display the selected page.
                Intent intent = new Intent(getActivity(), HelpContent.class);
                intent.setData(Uri.parse(file));
                startActivity(intent);
            }
        }
    }

    public static class HelpContentFragment  extends Fragment
    {
        /**
         * Null until onCreateView runs; every use checks for that.
         */
        private  WebView  viewer = null;

        @Override
        public void  onPause()
        {
            // The WebView is paused and resumed together with the fragment.
            if(viewer != null) viewer.onPause();
            super.onPause();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if(viewer != null) viewer.onResume();
        }

        public void updateUrl(String newUrl)
        {
            // Before the view exists the call does nothing, so the URL is lost rather than queued.
            if(viewer != null) {
                viewer.loadUrl(newUrl);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            viewer = (WebView)inflater.inflate(R.layout.help_view, container, false);
            WebSettings settings = viewer.getSettings();

            // JavaScript and pinch zoom are switched on for the asset pages.
            settings.setJavaScriptEnabled(true);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);

            return  viewer;
        }
    }

    public static class HelpContent extends  FragmentActivity
    {
        @Override
        protected  void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.help_view_fragment);
            Intent launchingIntent = getIntent();
            String content = launchingIntent.getData().toString();

            HelpContentFragment viewer = (HelpContentFragment)getSupportFragmentManager().findFragmentById(R.id.content);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            
            // Depends on the layout's fragment having built its WebView by now; otherwise
            // updateUrl ignores the URL.
            viewer.updateUrl(content);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;

            int id = item.getItemId();
            if(id == android.R.id.home){
                finish();
            }else{
                result = super.onOptionsItemSelected(item);
            }
            
            return result;
        }
    }
}
