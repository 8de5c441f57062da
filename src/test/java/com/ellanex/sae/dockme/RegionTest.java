/*
 * Exercises the region list screen: which rows load, how the logo code widens the list, how taps
 * and a swipe refresh behave, and the error dialog when the region directory cannot be reached.
 * row() renders an adapter row afresh to read its text. waitFor covers the asynchronous fetch
 * before each check.
 */
package com.ellanex.sae.dockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ellanex.sae.dockme.activities.OnboardingActivity;
import com.ellanex.sae.dockme.activities.RegionActivity;
import com.ellanex.sae.dockme.rest.RestMethodFactory;
import com.ellanex.sae.dockme.stubs.BackendStub;
import com.ellanex.sae.dockme.utils.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    @Before
    public void backend() {
        AppRun.backend();
    }

    private static Activity regionList() {
        // Starts RegionActivity directly rather than through the splash and onboarding flow.
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), RegionActivity.class));
    }

    private static String row(ListView list, int position) {
        // Passing null as convertView forces a new row view, so the text is exactly what the
        // adapter sets for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.regionName)).getText().toString();
    }

    @Test
    public void listsProductionRegionsAndTheLogoCodeUnlocksTheRest() throws Exception {
        Activity regions = regionList();
        ListView list = regions.findViewById(R.id.listView);
        // Three rows come back, and position 2 is Australia, marked unavailable.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Australia - Unavailable", row(list, 2));
        // A reused row view takes back the normal colour
        View grey = list.getAdapter().getView(2, null, list);
        TextView fresh = list.getAdapter().getView(0, null, list).findViewById(R.id.regionName);
        // The grey row is passed as convertView to check that the adapter resets the colour when
        // it reuses an unavailable row for an available one.
        TextView reused = list.getAdapter().getView(0, grey, list).findViewById(R.id.regionName);
        assertEquals(fresh.getCurrentTextColor(), reused.getCurrentTextColor());

        regions.findViewById(R.id.logoImage).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edittext)).setText("9127");
        dialog.findViewById(R.id.ok_btn).performClick();
        // No wait is needed here: after the code 9127 the fourth row, Demo, is there at once.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Demo", row(list, 3));
    }

    @Test
    public void aPickIsStoredAsManualAndAnUnavailableRowIgnoresTaps() {
        Activity regions = regionList();
        ListView list = regions.findViewById(R.id.listView);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);

        // Position 2 is the unavailable Australia row, so the tap stores nothing and opens
        // nothing.
        list.performItemClick(null, 2, 2);
        assertNull(AppStorage.getSelectedRegion());
        assertNull(shadowOf(regions).getNextStartedActivity());

        // Tapping Europe stores it as a manual choice and returns to onboarding, which then shows
        // the chosen region.
        list.performItemClick(null, 0, 0);
        assertTrue(AppStorage.isRegionManuallySelected());
        Activity onboarding = AppRun.next(regions);
        assertTrue(onboarding instanceof OnboardingActivity);
        assertEquals("Selected Region: Europe",
                ((TextView) onboarding.findViewById(R.id.selected_region_text)).getText().toString());
    }

    @Test
    public void swipeRefreshFetchesAgainAndBackReturnsToOnboarding() throws Exception {
        Activity regions = regionList();
        ListView list = regions.findViewById(R.id.listView);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 3);

        SwipeRefreshLayout refresh = regions.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout has no public getter for its listener, so reflection reads the
        // private mListener field to fire the refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, as a swipe does, so the wait below can see it cleared once the
        // new fetch ends.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppRun.waitFor(() -> !refresh.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());

        regions.onBackPressed();
        assertTrue(AppRun.next(regions) instanceof OnboardingActivity);
    }

    @Test
    public void withTheBackendStoppedTheServerErrorDialogShows() throws Exception {
        // A server started and then stopped gives a URL that nothing answers on; the system
        // property points the region directory at it.
        BackendStub stopped = new BackendStub();
        stopped.stop();
        System.setProperty(RestMethodFactory.REGION_DIRECTORY_PROPERTY, stopped.url());

        Activity regions = regionList();
        // The dialog appears only after the failed fetch, off the test thread, so the test waits
        // until it shows with its OK button.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textView);
        assertEquals(regions.getString(R.string.server_error), text.getText().toString());
    }
}
