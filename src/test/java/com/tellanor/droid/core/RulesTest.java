/*
 * Calls the shared helpers directly and asserts their answers, with no server or screen. Dates
 * relative to the run day come from day(), so the expiry and age cases hold on any day. The paging
 * case drives a scroll listener over a layout manager whose counts the test sets, and parse()
 * turns the asynchronous route task into a blocking call that returns what its callback received.
 */
package com.tellanor.droid.core;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;

import com.google.android.gms.maps.model.PolylineOptions;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PaginationScrollListener;
import com.tellanor.droid.utils.helper.route.RouteParserTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The rules of the core helpers that the screens rest on: dates, plan expiry, age, paging, route parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Today moved by years, then months, then days, and formatted as yyyy-MM-dd in the US locale.
     * For example, day(0, -3, -2) is the same day of the month two years and three months back.
     */
    private static String day(int offsetDays, int offsetMonths, int offsetYears) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, offsetYears);
        c.add(Calendar.MONTH, offsetMonths);
        c.add(Calendar.DAY_OF_MONTH, offsetDays);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void datesConvertBothWaysAndPlansExpireAfterTheirLastDay() {
        assertEquals("05 Mar 2021", CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat("2021-03-05"));
        assertEquals("2021-03-05", CommonUtils.convertDateIntoyyyyMMddFormat("05 Mar 2021"));
        // The last form accepts a one-digit day and month and pads them in its output.
        assertEquals("05 Mar 2021", CommonUtils.convertDateIntoddMMMyyyyFormat("5-3-2021"));

        // A plan ending today is still active, while one ending yesterday, or one with an empty
        // date, has expired.
        assertFalse(CommonUtils.isSubscriptionExpired(day(0, 0, 0)));
        assertTrue(CommonUtils.isSubscriptionExpired(day(-1, 0, 0)));
        assertTrue(CommonUtils.isSubscriptionExpired(""));
    }

    @Test
    public void ageCountsOnlyCompletedMonths() {
        assertEquals("2 Years 3 Months", CommonUtils.calculateAge(day(0, -3, -2)));
        // This date is one day short of two full years, so the unfinished month is dropped and the
        // answer is 1 Year 11 Months, with the singular Year.
        assertEquals("1 Year 11 Months", CommonUtils.calculateAge(day(1, 0, -2)));
        // A date five days in the future gives zero years and zero months.
        assertEquals("0 Years 0 Months", CommonUtils.calculateAge(day(5, 0, 0)));
    }

    @Test
    public void nextPageLoadsNearTheEndOnlyWhenIdleAndNotLast() {
        // One-element arrays let the anonymous overrides and the test body share values that the
        // test changes between scrolls.
        int[] loads = new int[1];
        int[] first = new int[1];
        boolean[] state = {false, false}; // loading, last page
        LinearLayoutManager manager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override
            public int getChildCount() {
                return 5;
            }

            @Override
            public int getItemCount() {
                return 20;
            }

            @Override
            public int findFirstVisibleItemPosition() {
                return first[0];
            }
        };
        PaginationScrollListener listener = new PaginationScrollListener(manager) {
            @Override
            protected void loadMoreItems() {
                loads[0]++;
            }

            @Override
            public int getTotalPageCount() {
                return 3;
            }

            @Override
            public int getThresholdValue() {
                return 2;
            }

            @Override
            public boolean isLastPage() {
                return state[1];
            }

            @Override
            public boolean isLoading() {
                return state[0];
            }
        };
        // With 5 of 20 items visible and a threshold of 2, first position 12 leaves 3 items below
        // the visible ones and nothing loads. Position 13 leaves exactly 2, and one load starts.
        first[0] = 12;
        listener.onScrolled(null, 0, 10);
        assertEquals(0, loads[0]);
        first[0] = 13;
        listener.onScrolled(null, 0, 10);
        assertEquals(1, loads[0]);
        // Neither a load in progress nor the last page may start another load at the trigger
        // position. The final check covers both scrolls.
        state[0] = true;
        listener.onScrolled(null, 0, 10);
        state[0] = false;
        state[1] = true;
        listener.onScrolled(null, 0, 10);
        assertEquals(1, loads[0]);
    }

    @Test
    public void routeParsingAnswersOnceWithNullWhenThereIsNoRoute() {
        // A status with no routes and text that is not JSON both reach the callback with null.
        assertNull(parse("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}"));
        assertNull(parse("not json"));
        // "_p~iF~ps|U_ulLnnqC" is the encoding of (38.5,-120.2), (40.7,-120.95).
        PolylineOptions line = parse("{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]}");
        assertNotNull(line);
        assertEquals(2, line.getPoints().size());
        assertEquals(40.7, line.getPoints().get(1).latitude, 1e-5);
    }

    /**
     * Blocks until the task's callback fires. The done flag is needed because null is a valid
     * answer, and the reference alone cannot tell it from a callback that has not run yet.
     */
    private static PolylineOptions parse(String json) {
        AtomicReference<PolylineOptions> result = new AtomicReference<>();
        boolean[] done = new boolean[1];
        new RouteParserTask(4, line -> {
            result.set(line);
            done[0] = true;
        }).execute(json);
        waitFor(() -> done[0]);
        return result.get();
    }
}
