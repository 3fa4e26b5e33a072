/*
 * Robolectric tests that launch the settings and web view screens straight from their intents and
 * drive them through their own views, after AppHost.prepare runs before each test. The settings
 * test toggles the map zoom preference and checks it reaches the shared preferences, then opens
 * the city choice. The web view test pairs each page load with the load helper, which plays the
 * part of the web engine, so that the back, forward and home buttons have a history to move
 * through.
 */
package com.draratia.android.rent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;
import android.widget.ListView;

import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.city.SelectCityActivity;
import com.draratia.android.rent.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens nothing in the app opens, started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class StartedByIntentTest {

    @Before
    public void prepare() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void settingsSwitchTheZoomButtonsAndOpenTheCityChoice() {
        // Setting the flag before launch makes the checkbox start checked, so the click on its row
        // can be seen to turn it off.
        RentData.setShowZoom(AppHost.app(), true);
        SettingActivity settings = AppHost.launch(SettingActivity.class, new Intent(AppHost.app(), SettingActivity.class));
        ListView rows = settings.getListView();
        // The shadow list view makes no row views by itself; populateItems builds them so that
        // performItemClick has rows at positions 0 and 1.
        shadowOf(rows).populateItems();
        CheckBoxPreference zoom = (CheckBoxPreference) settings.findPreference("show_map_zoom_button");
        assertTrue(zoom.isChecked());
        assertEquals("当前城市：北京", settings.findPreference("setting_select_city").getTitle().toString());

        // Position 1 is the zoom row; the following checks read the checkbox, RentData's getter
        // and the raw preference, whose default of true means a missing key also fails.
        shadowOf(rows).performItemClick(1);
        assertFalse(zoom.isChecked());
        assertFalse(RentData.getShowZoom(settings));
        assertFalse(settings.getSharedPreferences(RentData.RENT_SETTING, 0).getBoolean(RentData.KEY_SHOW_MAP_ZOOM_BUTTON, true));

        // Position 0 is the city row, whose title was checked above.
        shadowOf(rows).performItemClick(0);
        assertEquals(SelectCityActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /** The web engine's part: the page the view was last asked for is loaded and goes into its history. */
    private static String load(WebView view) {
        AppHost.idle(200);
        // The shadow WebView only records the URL it was asked to load, so pushing it into the
        // history is what lets getUrl, goBack and goForward see it.
        shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
        return view.getUrl();
    }

    @Test
    public void webViewLoadsTheSiteAndItsBackForwardAndHomeButtonsWork() {
        WebViewActivity web = AppHost.launch(WebViewActivity.class, new Intent(AppHost.app(), WebViewActivity.class));
        WebView view = (WebView) web.findViewById(R.id.web_view);
        assertEquals("http://m.rentsite.example", load(view));

        // a link on the page opens in the same view
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://m.rentsite.example/item/1"));
        assertEquals("http://m.rentsite.example/item/1", load(view));

        // Back and forward move within entries already pushed, so no load call follows them; home
        // loads its page afresh and so needs one.
        web.findViewById(R.id.go_previous).performClick();
        assertEquals("http://m.rentsite.example", view.getUrl());
        web.findViewById(R.id.go_next).performClick();
        assertEquals("http://m.rentsite.example/item/1", view.getUrl());
        web.findViewById(R.id.return_home).performClick();
        assertEquals("http://m.rentsite.example", load(view));
        web.findViewById(R.id.webview_back).performClick();
        assertTrue(web.isFinishing());
    }
}
