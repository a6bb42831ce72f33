/*
 * Drives PrivateBrowserActivity under Robolectric through its real views, using shadows to stand
 * in for page loading, toasts, dialogs, cookies and the proximity sensor. Each test opens the
 * screen the way the launcher does, acts on views or the popup menu, and then checks the screen's
 * state and the rows that SQLiteHelper reads back from the database. The static preference
 * wrappers are reset before every test. Common.isAppOnFront is static and is not reset, so tests
 * that depend on it set its value by how they open and leave the screen.
 */
package com.solrelix.allsocialnetworks.PrivateBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.solrelix.allsocialnetworks.Common;
import com.solrelix.allsocialnetworks.PanicSwitch.SP_PanicSwitch;
import com.solrelix.allsocialnetworks.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivateBrowserActivityTest {
    /**
     * GOOGLE is the address the screen loads and stores when it opens.
     */
    static final String GOOGLE = "http://www.google.com", EXAMPLE = "http://example.com";
    /** The four clear-on-exit settings, in the menu's order. */
    static final int[] EXIT_ITEMS = {R.id.action_clear_cache_exit, R.id.action_clear_history_exit,
            R.id.action_clear_cookies_exit, R.id.action_clear_form_data};

    Application app;
    ActivityController<PrivateBrowserActivity> controller;
    PrivateBrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The preference wrappers live for the process; each test is a new app.
        for (Class<?> c : new Class<?>[]{SP_PrivateBrowser.class, SP_PanicSwitch.class}) {
            // Clearing the static field makes the next getInstance build a fresh wrapper over this
            // test's application; otherwise it would keep the previous test's preferences.
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the screen as the launcher does. */
    PrivateBrowserActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the page is already loading when open returns.
        controller = Robolectric.buildActivity(PrivateBrowserActivity.class, launch).setup();
        // Each call replaces the controller and activity while the database stays, so opening
        // twice in one test shows that nothing is stored a second time.
        return activity = controller.get();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    ShadowWebView web() {
        return shadowOf(activity.pb_webview);
    }

    /** The WebView reports its progress, as it does while a page loads. */
    void progress(int percent) {
        // Page loads are simulated by calling the screen's own chrome client, because the shadow
        // WebView never loads pages; 100 acts as finished.
        web().getWebChromeClient().onProgressChanged(activity.pb_webview, percent);
    }

    void typeAddress(String url) {
        activity.pb_edittextWebsite.setText(url);
    }

    void menu(int id) {
        click(R.id.pb_optionMore);
        // The more button has to be clicked first; the item is then triggered through the popup's
        // menu as if it had been tapped.
        activity.popup.getMenu().performIdentifierAction(id, 0);
    }

    int buttonImage() {
        // Returns the drawable's resource id, so a test can tell the cancel icon from the refresh
        // icon.
        return shadowOf(activity.pb_cancelWebsite.getDrawable()).getCreatedFromResId();
    }

    List<String> history() {
        // The helper opens its own connection to the same database file that the activity writes,
        // and closes it when done.
        try (SQLiteHelper db = new SQLiteHelper(app)) {
            return db.getAllHistoryRecords();
        }
    }

    List<String> bookmarks() {
        try (SQLiteHelper db = new SQLiteHelper(app)) {
            return db.getAllBookMarksRecords();
        }
    }

    /** Opens a list dialog and picks its item at the index; returns the listed addresses. */
    List<String> pick(int listButton, int index) {
        click(listButton);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] items = new String[list.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = (String) list.getItemAtPosition(i);
        // The adapter's own view for the row is passed, with the index used as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        return Arrays.asList(items);
    }

    /** The proximity sensor reports a distance. */
    void read(SensorManager sensors, Sensor proximity, float distance) {
        // A proximity event carries one value, the measured distance.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[]{distance}).build());
    }

    @Test
    public void opensGoogleWithoutActionBarAndStoresItOnce() {
        open();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(GOOGLE, activity.pb_edittextWebsite.getText().toString());
        assertEquals(GOOGLE, web().getLastLoadedUrl());
        // GOOGLE is stored once when the screen first loads it and is not stored again when the
        // screen is reopened.
        assertEquals(Arrays.asList(GOOGLE), history());

        open();
        assertEquals(Arrays.asList(GOOGLE), history());
    }

    @Test
    public void doneOrEnterLoadsTypedAddressAndStoresItOnce() {
        open();
        typeAddress(EXAMPLE);
        activity.pb_edittextWebsite.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("opened while the start page loads", EXAMPLE, web().getLastLoadedUrl());
        assertEquals(Arrays.asList(GOOGLE, EXAMPLE), history());

        // After the load finishes, Enter reloads the same address, so the icon goes back to cancel
        // and no duplicate history row is added.
        progress(100);
        activity.pb_edittextWebsite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(R.drawable.cancel, buttonImage());
        assertEquals(Arrays.asList(GOOGLE, EXAMPLE), history());
    }

    @Test
    public void stopWhileLoadingAndReloadWhenDone() {
        open();
        assertEquals(R.drawable.cancel, buttonImage());
        typeAddress(EXAMPLE);
        // While the page is loading the button stops it, and the typed address is not loaded.
        click(R.id.pb_cancelWebsite);
        assertEquals(GOOGLE, web().getLastLoadedUrl());
        assertEquals(R.drawable.refresh_browser, buttonImage());

        click(R.id.pb_cancelWebsite);
        progress(40);
        // The bar shows the reported percent and becomes INVISIBLE, not GONE, at 100.
        assertEquals(View.VISIBLE, activity.Pbar.getVisibility());
        assertEquals(40, activity.Pbar.getProgress());
        progress(100);
        assertEquals(View.INVISIBLE, activity.Pbar.getVisibility());
        assertEquals(R.drawable.refresh_browser, buttonImage());
        typeAddress(GOOGLE);
        click(R.id.pb_cancelWebsite);
        assertEquals(GOOGLE, web().getLastLoadedUrl());
        assertEquals(R.drawable.cancel, buttonImage());
    }

    @Test
    public void backAndForwardOnlyWhereTheWebViewCanGo() {
        open();
        // Builds a back stack of two entries; a second back stays on the first entry and a second
        // forward stays on the last.
        web().pushEntryToHistory(GOOGLE);
        web().pushEntryToHistory(EXAMPLE);
        click(R.id.pb_backWebsite);
        assertEquals(GOOGLE, activity.pb_webview.getOriginalUrl());
        click(R.id.pb_backWebsite);
        assertEquals(GOOGLE, activity.pb_webview.getOriginalUrl());
        click(R.id.pb_nextWebsite);
        assertEquals(EXAMPLE, activity.pb_webview.getOriginalUrl());
        click(R.id.pb_nextWebsite);
        assertEquals(EXAMPLE, activity.pb_webview.getOriginalUrl());
    }

    @Test
    public void bookmarkIsStoredOnce() {
        open();
        click(R.id.pb_bookmarkWebsite);
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        click(R.id.pb_bookmarkWebsite);
        assertEquals("Bookmark already added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(GOOGLE), bookmarks());
    }

    @Test
    public void bookmarksDialogListsThemAndOpensThePick() {
        open();
        click(R.id.pb_bookmarkListWebsite);
        assertEquals("No bookmarks found", ShadowToast.getTextOfLatestToast());
        // With no bookmarks, only a toast appears and no dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        typeAddress(EXAMPLE);
        click(R.id.pb_bookmarkWebsite);
        typeAddress(GOOGLE);
        click(R.id.pb_bookmarkWebsite);
        // Both bookmarks are listed oldest first; picking index 0 loads EXAMPLE and puts it in the
        // address bar.
        assertEquals(Arrays.asList(EXAMPLE, GOOGLE), pick(R.id.pb_bookmarkListWebsite, 0));
        assertEquals("opened while the start page loads", EXAMPLE, web().getLastLoadedUrl());
        assertEquals(EXAMPLE, activity.pb_edittextWebsite.getText().toString());
    }

    @Test
    public void historyDialogListsItAndOpensThePick() {
        open();
        progress(100);
        typeAddress(EXAMPLE);
        activity.pb_edittextWebsite.onEditorAction(EditorInfo.IME_ACTION_DONE);
        progress(100);
        assertEquals(Arrays.asList(GOOGLE, EXAMPLE), pick(R.id.pb_historyWebsite, 0));
        assertEquals(GOOGLE, web().getLastLoadedUrl());
        assertEquals(GOOGLE, activity.pb_edittextWebsite.getText().toString());

        // Resetting the shadow's record means the null check below covers only the click made
        // after history was cleared.
        ShadowDialog.reset();
        menu(R.id.action_clear_history);
        click(R.id.pb_historyWebsite);
        assertEquals("No history found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionsButtonShowsAndHidesTheOptionsBar() {
        open();
        click(R.id.pb_optionsToogle);
        assertEquals(View.GONE, activity.pb_optionLayout.getVisibility());
        click(R.id.pb_optionsToogle);
        assertEquals(View.VISIBLE, activity.pb_optionLayout.getVisibility());
    }

    @Test
    public void exitSettingsFlipTheirFlagAndCheckmarkAndAreRestored() {
        // Preference keys are in the same order as EXIT_ITEMS.
        String[] keys = {"ClearCache", "ClearHistory", "ClearCookies", "FormData"};
        SharedPreferences stored = app.getSharedPreferences("SP_Browser", Context.MODE_PRIVATE);
        for (int i = 0; i < EXIT_ITEMS.length; i++) {
            open();
            menu(EXIT_ITEMS[i]);
            assertTrue(keys[i], stored.getBoolean(keys[i], false));
            assertTrue(keys[i], activity.popup.getMenu().findItem(EXIT_ITEMS[i]).isChecked());

            open();
            // Earlier iterations left their flags on, so after reopening, items 0 to i are
            // checked; for example, when i is 1, items 0 and 1 are checked and items 2 and 3 are
            // not.
            for (int j = 0; j < EXIT_ITEMS.length; j++)
                assertEquals(keys[i] + " at " + j, j <= i, activity.popup.getMenu().getItem(j).isChecked());
        }
        // Picking a setting that is on turns it off; reading with a default of true shows that
        // false was actually written.
        menu(R.id.action_clear_cookies_exit);
        assertFalse(stored.getBoolean("ClearCookies", true));
        assertFalse(activity.popup.getMenu().findItem(R.id.action_clear_cookies_exit).isChecked());
    }

    @Test
    public void clearNowActsAtOnce() {
        open();
        click(R.id.pb_bookmarkWebsite);
        // A cookie is set so that clearing cookies can be observed.
        CookieManager.getInstance().setCookie(GOOGLE, "a=b");

        menu(R.id.action_clear_cache);
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(web().didClearCacheIncludeDiskFiles());
        menu(R.id.action_clear_history);
        assertEquals("History Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(history().isEmpty());
        menu(R.id.action_clear_bookmarks);
        assertEquals("Bookmarks Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(bookmarks().isEmpty());
        menu(R.id.action_clear_cookies);
        assertEquals("Cookies Cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void backClosesTheScreenAloneAndAnyOtherPauseTheTask() {
        open();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the down and the up event are sent, because the back action runs on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(Common.isAppOnFront);

        open();
        click(R.id.pb_backActivity);
        assertTrue(activity.isFinishing());
        assertTrue(Common.isAppOnFront);

        open();
        // Opening the screen sets the flag back to false, so a pause that does not go through back
        // finishes the task.
        assertFalse(Common.isAppOnFront);
        controller.pause();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppliesTheStoredFlags() {
        open();
        WebView webView = activity.pb_webview;
        // A webview.db file is created so the test can see what exit does with it: deleted with
        // every flag off, still there with every flag on.
        app.openOrCreateDatabase("webview.db", Context.MODE_PRIVATE, null).close();
        CookieManager.getInstance().setCookie(GOOGLE, "a=b");
        controller.pause().stop().destroy();
        assertFalse(shadowOf(webView).didClearCacheIncludeDiskFiles());
        // With every flag off, exit keeps history and cookies.
        assertEquals(Arrays.asList(GOOGLE), history());
        assertTrue(CookieManager.getInstance().hasCookies());
        assertFalse(app.getDatabasePath("webview.db").exists());

        open();
        for (int id : EXIT_ITEMS)
            menu(id);
        webView = activity.pb_webview;
        app.openOrCreateDatabase("webview.db", Context.MODE_PRIVATE, null).close();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(history().isEmpty());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(app.getDatabasePath("webview.db").exists());
        // Turning on the FormData setting leaves the WebView set to save form data.
        assertTrue(webView.getSettings().getSaveFormData());
    }

    @Test
    public void nearReadingWithPalmSettingOnSwitchesAway() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 counts as near and a reading of 5 counts as
        // far.
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
        SharedPreferences palm = app.getSharedPreferences("SP_PanicSwitch", Context.MODE_PRIVATE);
        open();

        read(sensors, proximity, 0f);
        // A near reading starts nothing while the palm setting is at its default of false.
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes synchronously, so the next reading sees the setting through the wrapper's
        // preferences.
        palm.edit().putBoolean("PalmStatus", true).commit();
        read(sensors, proximity, 5f);
        assertNull(shadowOf(app).getNextStartedActivity());

        read(sensors, proximity, 0f);
        // Only a near reading with the palm setting on starts an activity, and it is the home
        // intent that SwitchApp sends.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }
}
