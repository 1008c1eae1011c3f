/*
 * Opens the gallery of user 1001, waits for the grid adapter, and checks that it holds four image
 * URLs and that each cell is sized to a third of the screen width.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.talbera.ktoreadom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A user's photos in a grid of three columns. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Test
    public void userPhotosShownInGrid() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        Intent intent = new Intent().putExtra("USER_ID", "1001");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        GridView grid = gallery.findViewById(R.id.galleryGV);
        Host.waitFor("the photos", () -> grid.getAdapter() != null);
        // Her two profile photos and two others
        assertEquals(4, grid.getAdapter().getCount());
        // Items are URL strings, and only the http prefix is checked.
        for (int i = 0; i < 4; i++) assertTrue(grid.getAdapter().getItem(i).toString().startsWith("http"));
        View cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView1);
        // Integer division sets the cell size: a screen 480 px wide gives cells 160 px wide.
        assertEquals(gallery.getResources().getDisplayMetrics().widthPixels / 3, cell.getLayoutParams().width);
    }
}
