/*
 * Checks the two scanner group adapters under Robolectric. Each adapter shows groups of files as
 * rows, and each row holds its own inner list. A tap on a file is expected to select it and post
 * it on the default EventBus. The test registers itself so that onEvent gathers every posted
 * object into posted, in order, and cell lays an adapter out before picking one file cell. The
 * audio and video checks share posted, so the last assertion expects both tapped files.
 */
package com.belredor.photorecovery.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.bean.AudioGroup;
import com.belredor.photorecovery.bean.VideoData;
import com.belredor.photorecovery.bean.VideoGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerAdaptersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> posted = new ArrayList<>();

    /**
     * A subscriber for Object gets every event, because EventBus by default also delivers an event
     * to subscribers of its supertypes.
     */
    @Subscribe
    public void onEvent(Object item) {
        posted.add(item);
    }

    /** Shows the adapter and gives the cell at (group, position). */
    private View cell(RecyclerView.Adapter<?> adapter, int group, int position) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Runs the main looper's pending work so the list measures and binds its rows; before
        // that, findViewByPosition finds no views.
        shadowOf(getMainLooper()).idle();
        // group picks the outer row by adapter position; that row's R.id.recyclerView is its inner
        // list, and position picks the file cell within it.
        RecyclerView grid = list.getLayoutManager().findViewByPosition(group).findViewById(R.id.recyclerView);
        return grid.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void showGroupsOfAudioAndVideoFilesAndPostATappedOne() {
        EventBus.getDefault().register(this);
        AudioGroup audio1 = new AudioGroup();
        audio1.setKey("2021-11-02");
        audio1.setAudioDataList(Arrays.asList(new AudioData("/sdcard/a/1.mp3", false)));
        AudioGroup audio2 = new AudioGroup();
        audio2.setKey("2021-11-01");
        AudioData tapped = new AudioData("/sdcard/a/2.amr", false);
        audio2.setAudioDataList(Arrays.asList(new AudioData("/sdcard/a/3.mp3", false), tapped));
        View cell = cell(new ScannerAudioGroupAdapter(activity, new ArrayList<>(Arrays.asList(audio1, audio2))), 1, 1);
        // The cell's parent is the inner list, and that list's parent is the row, which is
        // expected to carry its group's key as content description: here the second group's.
        assertEquals("2021-11-01", ((View) cell.getParent().getParent()).getContentDescription());
        // The format label is expected to be the path's extension in upper case, so .amr gives
        // AMR.
        assertEquals("AMR", ((TextView) cell.findViewById(R.id.tvFileFormat)).getText().toString());
        cell.findViewById(R.id.checkbox).performClick();
        assertEquals(Arrays.asList(tapped), posted);
        assertTrue(tapped.isSelected());
        // Group index 1 and position 1 locate tapped as the second file of the second group.
        assertEquals(1, tapped.getGroupIndex());
        assertEquals(1, tapped.getPosition());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.viewMask).getVisibility());

        VideoGroup videos = new VideoGroup();
        videos.setKey("2021-10-30");
        VideoData video = new VideoData("/sdcard/v/1.mp4", false);
        videos.setVideoDataList(Arrays.asList(video));
        cell = cell(new ScannerVideoGroupAdapter(activity, new ArrayList<>(Arrays.asList(videos))), 0, 0);
        assertEquals("MP4", ((TextView) cell.findViewById(R.id.tvFileFormat)).getText().toString());
        cell.findViewById(R.id.imageView).performClick();
        assertEquals(Arrays.asList(tapped, video), posted);
        EventBus.getDefault().unregister(this);
    }
}
