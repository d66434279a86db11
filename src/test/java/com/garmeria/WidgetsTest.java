/*
 * Tests the Persian date widgets, the Jalali conversion helpers, the receiver search box of
 * MessagesActivity, and ImgUtility, each hosted in an activity the way a caller hosts it. pick()
 * is shared by both picker tests. It first asserts that the year, month and day pickers open on
 * today's Iranian date. It then sets the wanted values and taps the page's done button. The @After
 * method restarts the app state between tests.
 */
package com.garmeria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.garmeria.common.JalaliCalendar;
import com.garmeria.common.jdate.JDF;
import com.garmeria.datepicker.JDate;
import com.garmeria.datepicker.R;
import com.garmeria.datepicker2.JDate2;
import com.garmeria.datepicker2.utils.PersianCalendar;
import com.garmeria.esupcommon.activities.MessagesActivity;
import com.garmeria.esupcommon.contracts.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J43: the Persian date pickers, the user search box and ImgUtility, each hosted as a caller hosts it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @After
    public void restart() throws Exception {
        AppState.restartProcess();
    }

    private static void pick(View page, int year, int month, int day) {
        NumberPicker y = page.findViewById(R.id.picker_year), m = page.findViewById(R.id.picker_month), d = page.findViewById(R.id.picker_day);
        JDF today = new JDF();
        // JDF with no arguments gives today's Iranian date, which the pickers must show before
        // anything is set.
        assertEquals(Arrays.asList(today.getIranianYear(), today.getIranianMonth(), today.getIranianDay()),
                Arrays.asList(y.getValue(), m.getValue(), d.getValue()));
        y.setValue(year);
        m.setValue(month);
        d.setValue(day);
        page.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void jdatePicksAPersianDate() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JDate jdate = new JDate(activity);
        activity.setContentView(jdate);
        ((LinearLayout) jdate).getChildAt(1).performClick(); // "..."
        pick(AppHarness.latestDialog().getWindow().getDecorView(), 1403, 12, 30);
        assertEquals("1403/12/30", jdate.getdate());
        // latestDialog returns null here, so tapping done has closed the dialog.
        assertNull(AppHarness.latestDialog());
    }

    @Test
    public void jdate2PicksDateThenTime() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JDate2 jdate = new JDate2(activity);
        activity.setContentView(jdate);
        jdate._button.performClick();
        AppHarness.settle(300);
        View window = AppHarness.latestDialog().getWindow().getDecorView();
        // After the date page's done button, JDate2 keeps the same dialog window open to ask for
        // the time.
        pick(window, 1400, 1, 1);
        AppHarness.settle(300);
        assertEquals("1400/01/01", jdate.getDate());

        TimePicker clock = window.findViewById(R.id.time_picker);
        clock.setHour(8);
        clock.setMinute(5);
        ((View) clock.getParent()).findViewById(R.id.btn_done).performClick();
        AppHarness.settle(300);
        // The hour and minute are zero-padded, so 8 and 5 read "08:05".
        assertEquals("08:05", jdate.getTime());
        assertNull(AppHarness.latestDialog());
    }

    @Test
    public void dateConversionAtMonthAndYearEnds() {
        // 1403/06/31 -> 1403/07/01 (month end) and 1403/12/30 -> 1404/01/01 (end of the leap year 1403)
        assertEquals("1403/06/31", JalaliCalendar.gregorianToJalali(new GregorianCalendar(2024, 8, 21).getTime()).toString());
        // GregorianCalendar months count from 0, so (2024, 8, 22) is 22 September 2024, which is
        // 1403/07/01.
        PersianCalendar mehr = new PersianCalendar(new GregorianCalendar(2024, 8, 22).getTimeInMillis());
        assertEquals(Arrays.asList(1403, 7, 1), Arrays.asList(mehr.getPersianYear(), mehr.getPersianMonth(), mehr.getPersianDay()));
        // (2025, 2, 20) is 20 March 2025, the last day of 1403. Its Jalali date is the 30th
        // because 1403 is a leap year.
        assertEquals("1403/12/30", JalaliCalendar.gregorianToJalali(new GregorianCalendar(2025, 2, 20).getTime()).toString());
        JDF nowruz = new JDF(new GregorianCalendar(2025, 2, 21).getTime());
        assertEquals(Arrays.asList(1404, 1, 1), Arrays.asList(nowruz.getIranianYear(), nowruz.getIranianMonth(), nowruz.getIranianDay()));
        // jalaliToGregorian returns months counting from 1, so March comes out as 3.
        assertArrayEquals(new int[]{2025, 3, 21}, JDF.jalaliToGregorian(1404, 1, 1));
        // 1404 is not a leap year, so its twelfth month has 29 days.
        assertEquals(29, JDF.monthLength(1404, 12));
    }

    @Test
    public void receiverBoxListsUsersFoundByTheServer() throws Exception {
        Activity activity = AppHarness.startToLogin(com.garmeria.esup.activity.MainActivity.class, 0);
        AppHarness.login(activity, "ali", "ali123");
        ((Toolbar) activity.findViewById(com.garmeria.esup.R.id.toolbar)).getMenu()
                .performIdentifierAction(com.garmeria.esup.R.id.menu_messages, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent.getComponent() == null) intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not launch started activities by itself, so MessagesActivity is built
        // from the captured intent.
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        AutoCompleteTextView receiver = messages.findViewById(com.garmeria.esup.R.id.receiver);

        receiver.setText("احمد");
        ListAdapter found = receiver.getAdapter();
        // The adapter fills asynchronously from the server's user search. The same adapter
        // instance is read again after the second query.
        AppHarness.settle(10000, () -> found.getCount() > 0);
        assertEquals(1, found.getCount());
        assertEquals("سارا احمدی (sara)", ((User) found.getItem(0)).getFullName());

        receiver.setText("zzz");
        // A query that matches no user empties that same adapter.
        AppHarness.settle(10000, () -> found.getCount() == 0);
        assertEquals(0, found.getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imgUtilityMakesThumbnails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 600x400 solid-colour image is used so that any pixel of the thumbnail can be checked.
        // Native graphics mode is needed for real PNG encoding and decoding.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        byte[] png = ImgUtility.bitmapToByteArrayCompressed(photo);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }

        Bitmap thumbnail = ImgUtility.getThumbnail(activity, Uri.fromFile(file));
        // The thumbnail keeps the 3:2 aspect ratio: 600x400 divided by 4 gives 150x100.
        assertEquals(Arrays.asList(150, 100), Arrays.asList(thumbnail.getWidth(), thumbnail.getHeight()));
        // PNG is lossless and the image is a single colour, so the pixel keeps 0xff3366cc exactly.
        assertEquals(0xff3366cc, thumbnail.getPixel(10, 10));
        // Decoding the compressed bytes directly gives back the full 600-pixel width, unlike the
        // thumbnail.
        assertEquals(600, ImgUtility.byteArrayToBitmap(png).getWidth());
    }
}
