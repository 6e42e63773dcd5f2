/*
 * Checks the launcher activity under Robolectric: what its first screen shows, the intent that
 * Play starts, how a renderer choice on one particular device is warned about and remembered, and
 * how carried-over settings are stored. The texts, find and shows helpers walk the decor view tree
 * and look only at shown TextViews, so assertions follow what a person could see. Each test begins
 * with EngineShadow.reset() so recorded engine calls from one test never reach the next.
 */
package org.zallerex.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zallerex.port.GameActivity;
import org.zallerex.stubs.EngineShadow;
import org.zallerex.stubs.TextureShadow;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void reset() {
        EngineShadow.reset();
    }

    /**
     * Depth-first walk in tree order; children of a hidden group are still visited, but isShown
     * checks ancestors too, so none of them is collected.
     */
    static List<TextView> texts(View view) {
        List<TextView> result = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) result.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /**
     * Whole-text match, first hit in tree order; null means no shown view has that text, which
     * tests read as not on screen.
     */
    static TextView find(View root, String text) {
        for (TextView view : texts(root)) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    static boolean shows(View root, String part) {
        for (TextView view : texts(root)) if (view.getText().toString().contains(part)) return true;
        return false;
    }

    @Test
    public void launcherShowsPlayRendererAndWorkshopCard() throws Exception {
        Launch launch = Robolectric.buildActivity(Launch.class).setup().windowFocusChanged(true).get();
        View root = launch.getWindow().getDecorView();
        // The mod count text appears only after background work finishes, so the test polls for it
        // before checking the rest.
        WorkshopTest.await(() -> find(root, "0/0 mods active") != null);
        assertNotNull(find(root, "Play"));
        assertNotNull(find(root, "OpenGL ES"));
        assertNotNull(find(root, "Vulkan"));
        assertNotNull(find(root, "Open Workshop"));
        // migrate ran: the texture folder went to the engine and the game folder was carried.
        assertTrue(TextureShadow.folder.endsWith("textures"));
        // Only the first permission of the latest request is checked.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(launch).getLastRequestedPermission().requestedPermissions[0]);

        find(root, "Play").performClick();
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/Zallerex/game", started.getStringExtra("part.zallerex.game"));
        assertEquals("gles", started.getStringExtra("option.renderer"));
        assertEquals("/sdcard/Zallerex/userdata/zallerex.log", started.getStringExtra("logFile"));
        assertTrue(started.getBooleanExtra("decodeTextures", false));
    }

    @Test
    public void vulkanOnTheSlowTabletShowsItsWarningAndIsPassedOn() {
        // These static fields make the launcher see a different device and API level for the rest
        // of this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Onyx");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "GALILEO3");
        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        View root = launch.getWindow().getDecorView();
        assertFalse(shows(root, "50% 3D scale"));
        find(root, "Vulkan").performClick();
        // The decor view is fetched again so the search sees what the click left on screen.
        root = launch.getWindow().getDecorView();
        assertTrue(shows(root, "This tablet's Vulkan driver stalls at full 3D resolution"));
        find(root, "Play").performClick();
        assertEquals("vulkan", shadowOf(launch).getNextStartedActivity().getStringExtra("option.renderer"));
        // The choice is kept for the next start.
        Launch again = Robolectric.buildActivity(Launch.class).setup().get();
        assertTrue(shows(again.getWindow().getDecorView(), "50% 3D scale"));
    }

    @Test
    public void adoptStoresEachCarriedValueAsItComes() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The second call overwrites the language and adds the game folder, so each call must be
        // written as it comes; the checks read the language through GameOptions and the folder
        // from the SETTINGS properties.
        Launch.adopt(context, Map.of("option.game_language", "russian"));
        Launch.adopt(context, Map.of("option.game_language", "english", "part.zallerex.game", "/g"));
        assertEquals("english", GameOptions.language(context));
        assertEquals("/g", State.read(context, Launch.SETTINGS).getProperty("part.zallerex.game"));
    }
}
