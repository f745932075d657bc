/*
 * Puts three empty PayBeans in a RecyclerView of a bare Activity and taps rows and radio buttons.
 * It checks the listener's positions and that exactly one row is checked, both in the beans and on
 * screen.
 */
package com.raldator.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldator.sdk.R;
import com.raldator.sdk.app.adapter.PayAdapter;
import com.raldator.sdk.app.model.PayBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PayAdapter is a list of pay ways of which one is chosen; no screen shows it yet, so it is
 * tested in a RecyclerView of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PayAdapterTest {

    @Test
    public void onlyTheLastTappedPayWayIsChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<PayBean> ways = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ways.add(new PayBean());
        }
        List<Integer> picked = new ArrayList<>();
        PayAdapter adapter = new PayAdapter(activity, ways);
        adapter.setOnItemClickListener((way, position) -> picked.add(position));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out, so
        // findViewHolderForAdapterPosition returns a holder for each of the three rows.
        shadowOf(Looper.getMainLooper()).idle();

        // Every tap is followed by an idle, so the adapter's updates are applied before the next
        // holder is looked up.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.pay_img_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // There are three taps but only two listener calls, 1 and then 2, so one of the two taps
        // on row 2 does not reach the listener.
        assertEquals(Arrays.asList(1, 2), picked);
        for (int i = 0; i < 3; i++) {
            RadioButton mark = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.pay_img_button);
            // The bean's checked flag and the RadioButton on screen must agree: true only for row
            // 2.
            assertEquals(i == 2, ways.get(i).isChecked());
            assertEquals(i == 2, mark.isChecked());
        }
    }
}
