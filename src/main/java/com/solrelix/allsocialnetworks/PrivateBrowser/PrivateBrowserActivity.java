/*
 * Runs an in-app web browser in which the address field, the navigation buttons, the bookmark and
 * history dialogs and the options popup all drive one WebView. Every page load goes through
 * loadWebsite. The tag on the cancel/refresh button is state shared between loadWebsite, which
 * flips it, and the progress callback, which resets it to refresh when a page finishes. While the
 * screen is resumed it listens to the proximity sensor. The static Common.isAppOnFront flag
 * decides whether pausing closes only this screen or the whole task.
 */
package com.solrelix.allsocialnetworks.PrivateBrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.allsocialnetworks.Common;
import com.solrelix.allsocialnetworks.PanicSwitch.PanicSwitchCommon;
import com.solrelix.allsocialnetworks.PanicSwitch.SP_PanicSwitch;
import com.solrelix.allsocialnetworks.R;

/**
 * Browser screen around one WebView. Bookmarks and history are stored through SQLiteHelper, and
 * the proximity sensor can trigger the panic switch. The four "clear on exit" flags are applied
 * in onDestroy; save form data also applies while browsing.
 */
public class PrivateBrowserActivity extends AppCompatActivity implements SensorEventListener {

    WebView pb_webview;
    ProgressBar Pbar;
    ImageView pb_backActivity, pb_optionsToogle, pb_optionMore, pb_backWebsite, pb_nextWebsite,
            pb_cancelWebsite, pb_bookmarkWebsite, pb_bookmarkListWebsite, pb_downloadWebsite, pb_historyWebsite;
    EditText pb_edittextWebsite;
    LinearLayout pb_optionLayout;
    WebSettings ws;
    /**
     * Both dialogs reuse this builder and the array below. An item handler reads the array field
     * when the item is clicked, so it indexes whichever list was built last.
     */
    AlertDialog.Builder builder;
    String array[];
    SP_PanicSwitch sharedPreference;
    SensorManager sensorManager;
    Context context = this;
    SQLiteHelper sqLiteHelper;
    PopupMenu popup;
    SP_PrivateBrowser spPrivateBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_browser);
        getSupportActionBar().hide();

        sqLiteHelper = new SQLiteHelper(context);
        // Cleared here so that onPause ends the whole task unless a leaving path sets it to true
        // first. The back arrow and the back key set it. Pressing home does not, so the task is
        // closed when the user presses home.
        Common.isAppOnFront = false;
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        sharedPreference = SP_PanicSwitch.getInstance(context);
        spPrivateBrowser = SP_PrivateBrowser.getInstance(context);

        Pbar = findViewById(R.id.pb);
        pb_backActivity = findViewById(R.id.pb_backActivity);
        pb_optionsToogle = findViewById(R.id.pb_optionsToogle);
        pb_optionMore = findViewById(R.id.pb_optionMore);

        // The popup is anchored to the "more" button and aligned to its right edge. It is built
        // once, so its checkmarks persist between openings.
        popup = new PopupMenu(context, pb_optionMore);
        popup.setGravity(Gravity.RIGHT);
        popup.inflate(R.menu.menu_browser);

        // Checkmarks are set by menu position (0 to 3), while the click handler matches items by
        // id. The first four entries in menu_browser must therefore stay in the same order as
        // these four flags.
        popup.getMenu().getItem(0).setChecked(spPrivateBrowser.getClearCacheStatus());
        popup.getMenu().getItem(1).setChecked(spPrivateBrowser.getClearHistoryStatus());
        popup.getMenu().getItem(2).setChecked(spPrivateBrowser.getClearCookiesStatus());
        popup.getMenu().getItem(3).setChecked(spPrivateBrowser.getSaveFormDataStatus());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The first four cases flip a persisted flag and its checkmark (save form data is
                // also applied to the WebView), and nothing is cleared until onDestroy. The
                // remaining cases act immediately.
                switch (item.getItemId()) {
                    case R.id.action_clear_cache_exit:
                        if (spPrivateBrowser.getClearCacheStatus()) {
                            spPrivateBrowser.setClearCacheStatus(false);
                            item.setChecked(false);
                        } else {
                            spPrivateBrowser.setClearCacheStatus(true);
                            item.setChecked(true);
                        }
                        break;
                    case R.id.action_clear_history_exit:
                        if (spPrivateBrowser.getClearHistoryStatus()) {
                            spPrivateBrowser.setClearHistoryStatus(false);
                            item.setChecked(false);

                        } else {
                            spPrivateBrowser.setClearHistoryStatus(true);
                            item.setChecked(true);

                        }
                        break;
                    case R.id.action_clear_cookies_exit:
                        if (spPrivateBrowser.getClearCookiesStatus()) {
                            spPrivateBrowser.setClearCookiesStatus(false);
                            item.setChecked(false);

                        } else {

                            spPrivateBrowser.setClearCookiesStatus(true);
                            item.setChecked(true);
                        }
                        break;
                    case R.id.action_clear_form_data:
                        if (spPrivateBrowser.getSaveFormDataStatus()) {
                            spPrivateBrowser.setSaveFormDataStatus(false);
                            item.setChecked(false);
                            ws.setSaveFormData(false);

                        } else {
                            spPrivateBrowser.setSaveFormDataStatus(true);
                            item.setChecked(true);
                            ws.setSaveFormData(true);
                        }
                        break;
                    case R.id.action_clear_cache:
                        // Passing true also deletes the cache files on disk, not only the
                        // in-memory cache.
                        pb_webview.clearCache(true);
                        Toast.makeText(context, "Cache Cleared", Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.action_clear_history:
                        sqLiteHelper.deleteAllHistoryRecords();
                        Toast.makeText(context, "History Deleted", Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.action_clear_bookmarks:
                        sqLiteHelper.deleteAllBookmarkRecord();
                        Toast.makeText(context, "Bookmarks Deleted", Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.action_clear_cookies:
                        // The sync manager is created before CookieManager is used, as older
                        // platform versions require.
                        CookieSyncManager.createInstance(context);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        Toast.makeText(context, "Cookies Cleared", Toast.LENGTH_SHORT).show();
                        break;

                }
                return false;
            }
        });

        pb_optionMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.show();
            }
        });

        pb_backWebsite = findViewById(R.id.pb_backWebsite);
        pb_backWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pb_webview.canGoBack())
                    pb_webview.goBack();
            }
        });
        pb_nextWebsite = findViewById(R.id.pb_nextWebsite);
        pb_nextWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pb_webview.canGoForward())
                    pb_webview.goForward();
            }
        });
        pb_bookmarkWebsite = findViewById(R.id.pb_bookmarkWebsite);
        pb_bookmarkWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts BOOKMARKS rows whose URL_BOOKMARK equals the address field's text and
                // inserts only when the count is 0. The saved value is the typed or chosen text,
                // not the WebView's current URL, which the field does not follow when links are
                // clicked.
                if (sqLiteHelper.getCount("BOOKMARKS", "URL_BOOKMARK", pb_edittextWebsite.getText().toString()) == 0) {
                    sqLiteHelper.insertBookmarkRecord(pb_edittextWebsite.getText().toString());
                    Toast.makeText(context, "Bookmark added", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(context, "Bookmark already added", Toast.LENGTH_SHORT).show();
            }
        });
        pb_bookmarkListWebsite = findViewById(R.id.pb_bookmarkListWebsite);
        pb_bookmarkListWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder = new AlertDialog.Builder(context);
                builder.setTitle("Bookmarks");
                // The record list is fetched twice. toArray fills the presized array, or returns a
                // new one if the size changed between the two calls. For example, three stored
                // bookmarks give a three-entry array that becomes the dialog items.
                array = new String[sqLiteHelper.getAllBookMarksRecords().size()];
                array = sqLiteHelper.getAllBookMarksRecords().toArray(array);
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The field is filled first, so history records the entry. The refresh tag
                        // makes loadWebsite open it even while a page is still loading.
                        pb_edittextWebsite.setText(array[item]);
                        pb_cancelWebsite.setTag(R.drawable.refresh_browser);
                        loadWebsite(array[item]);
                        Pbar.setVisibility(View.VISIBLE);
                    }
                });
                // The builder is prepared either way, but the dialog is created and shown only
                // when at least one entry exists.
                if (array.length > 0) {
                    AlertDialog alert = builder.create();
                    alert.show();
                } else
                    Toast.makeText(context, "No bookmarks found", Toast.LENGTH_SHORT).show();
            }
        });
        pb_historyWebsite = findViewById(R.id.pb_historyWebsite);
        pb_historyWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder = new AlertDialog.Builder(context);
                builder.setTitle("History");
                array = new String[sqLiteHelper.getAllHistoryRecords().size()];
                array = sqLiteHelper.getAllHistoryRecords().toArray(array);
                // Same flow as the bookmark dialog: set the field, force the refresh tag, load,
                // and show the progress bar.
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        pb_edittextWebsite.setText(array[item]);
                        pb_cancelWebsite.setTag(R.drawable.refresh_browser);
                        loadWebsite(array[item]);
                        Pbar.setVisibility(View.VISIBLE);
                    }
                });
                if (array.length > 0) {
                    AlertDialog alert = builder.create();
                    alert.show();
                } else
                    Toast.makeText(context, "No history found", Toast.LENGTH_SHORT).show();
            }
        });
        pb_downloadWebsite = findViewById(R.id.pb_downloadWebsite);
        // These views are looked up after the click listeners above that use them. That is fine
        // because the listeners read the fields only when clicked.
        pb_cancelWebsite = findViewById(R.id.pb_cancelWebsite);
        pb_webview = findViewById(R.id.pb_webview);
        ws = pb_webview.getSettings();
        // The persisted form-data flag is applied at startup. The popup toggle changes it live,
        // and onDestroy applies it again.
        ws.setSaveFormData(spPrivateBrowser.getSaveFormDataStatus());
        pb_webview.setWebChromeClient(new WebChromeClient() {
            // Progress runs from 0 to 100. At 100 the bar is hidden and the button goes back to
            // the refresh state, so the next loadWebsite call loads again instead of stopping.
            public void onProgressChanged(WebView view, int progress) {
                Pbar.setVisibility(View.VISIBLE);
                Pbar.setProgress(progress);
                if (progress == 100) {
                    Pbar.setVisibility(View.INVISIBLE);
                    pb_cancelWebsite.setImageResource(R.drawable.refresh_browser);
                    pb_cancelWebsite.setTag(R.drawable.refresh_browser);
                }
            }
        });
        pb_edittextWebsite = findViewById(R.id.pb_edittextWebsite);
        pb_edittextWebsite.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts either the soft keyboard's Done action or a hardware Enter key-down. The
                // event is null for some keyboard actions, hence the null check before reading it.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) v
                            .getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard before the page starts loading.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    Pbar.setVisibility(View.VISIBLE);
                    // A submitted address is opened even while a page is still loading.
                    pb_cancelWebsite.setTag(R.drawable.refresh_browser);
                    loadWebsite(pb_edittextWebsite.getText().toString());
                    handled = true;
                }
                // Returning true consumes the action, so the keyboard does not also run its
                // default behaviour.
                return handled;
            }
        });
        pb_optionLayout = findViewById(R.id.pb_optionLayout);
        pb_backActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish so that the onPause that follows closes only this screen, not
                // the task.
                Common.isAppOnFront = true;
                finish();
            }
        });
        pb_optionsToogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between VISIBLE and GONE. Any other state, such as INVISIBLE, is treated
                // as hidden and becomes VISIBLE.
                if (pb_optionLayout.getVisibility() == View.VISIBLE)
                    pb_optionLayout.setVisibility(View.GONE);
                else
                    pb_optionLayout.setVisibility(View.VISIBLE);
            }
        });
        // The image starts as cancel but the tag as refresh, so the startup loadWebsite call below
        // loads the page. That call then sets both the image and the tag to cancel.
        pb_cancelWebsite.setImageResource(R.drawable.cancel);
        pb_cancelWebsite.setTag(R.drawable.refresh_browser);
        pb_cancelWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the load while the tag is cancel. After a page finishes (tag refresh) it
                // reloads the address in the field.
                loadWebsite(pb_edittextWebsite.getText().toString());
            }
        });
        // The field is filled before the first load, so the history check in loadWebsite records
        // the start page. The cursor is then moved to the end of the text.
        pb_edittextWebsite.setText("http://www.google.com");
        pb_edittextWebsite.setSelection(pb_edittextWebsite.getText().toString().length());
        pb_webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app. It is set before the first load.
        pb_webview.setWebViewClient(new WebViewClient());
        loadWebsite("http://www.google.com");
        pb_webview.getSettings().setBuiltInZoomControls(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The action bar is hidden in onCreate. If this path runs, it finishes without setting
            // isAppOnFront, so onPause also ends the task.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the sensor is watched only while this
        // screen is in front.
        sensorManager.unregisterListener(this);
        // finishAffinity closes this activity and the activities below it in the task that share
        // its affinity. Leaving through home or another app therefore tears the browser down.
        if (Common.isAppOnFront == false)
            finishAffinity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener was already removed in onPause, so dropping the manager here only releases
        // the reference.
        sensorManager = null;
        if (spPrivateBrowser.getClearCacheStatus()) {
            // When clearing is off, passing false still empties the in-memory cache but keeps the
            // files on disk.
            pb_webview.clearCache(true);
        } else
            pb_webview.clearCache(false);

        if (spPrivateBrowser.getClearHistoryStatus()) {
            // clearHistory empties the WebView's back/forward list, while deleteAllHistoryRecords
            // empties the stored history shown in the History dialog.
            pb_webview.clearHistory();
            sqLiteHelper.deleteAllHistoryRecords();
        }
        if (spPrivateBrowser.getClearCookiesStatus()) {
            // Same cookie-removal sequence as the popup's Clear Cookies entry, run at exit only
            // when the flag is set.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
        // The form-data setting is applied again at exit. When it is off, the WebView's own
        // databases are also deleted.
        if (spPrivateBrowser.getSaveFormDataStatus()) {
            ws.setSaveFormData(true);
        } else {
            ws.setSaveFormData(false);
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        }

    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity. The lifecycle callbacks run after this
        // method returns, so onPause already sees the flag set to true.
        super.onBackPressed();
        Common.isAppOnFront = true;
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the measured distance. Any reading below the sensor's maximum range counts
        // as near. For example, with a range of 5, a reading of 0 triggers the switch, and a
        // reading of 5 does not.
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            if (event.values[0] < event.sensor.getMaximumRange()) {
                // The palm setting is read on each near event, so a change made on the panic
                // switch screen takes effect without recreating this activity.
                sharedPreference = SP_PanicSwitch.getInstance(context);
                // Detected something nearby
                if (sharedPreference.getPalmStatus())
                    PanicSwitchCommon.SwitchApp(context);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the device's default proximity sensor at the normal delay rate, re-registered every
        // time the screen resumes.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) , SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The button tag holds the load state. With refresh_browser it loads the URL and switches to
     * cancel. With cancel it stops the current load and ignores the URL, so callers that must open
     * their URL set the refresh tag first. A missing tag would throw on unboxing.
     */
    private void loadWebsite(String url) {
        // getTag returns an Object, and the cast unboxes the stored Integer. For example, a first
        // call with tag refresh loads the URL and sets the tag to cancel. A second call before
        // progress reaches 100 only stops the load and sets the tag back to refresh.
        if ((int) pb_cancelWebsite.getTag() == R.drawable.refresh_browser) {
            pb_cancelWebsite.setImageResource(R.drawable.cancel);
            pb_cancelWebsite.setTag(R.drawable.cancel);
            Pbar.setVisibility(View.VISIBLE);
            pb_webview.loadUrl(url);
        } else if ((int) pb_cancelWebsite.getTag() == R.drawable.cancel) {
            pb_webview.stopLoading();
            pb_cancelWebsite.setImageResource(R.drawable.refresh_browser);
            pb_cancelWebsite.setTag(R.drawable.refresh_browser);
        }

        // History is keyed on the field's text, not on the url parameter, and is checked even when
        // the call only stopped a load. At startup the field holds the start page, so it is
        // inserted once; later calls find a count of 1 and skip it.
        if (sqLiteHelper.getCount("HISTORY", "URL_HISTORY", pb_edittextWebsite.getText().toString()) == 0)
            sqLiteHelper.insertHistoryRecord(pb_edittextWebsite.getText().toString());
    }

}
