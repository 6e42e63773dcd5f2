/*
 * Supplies the port-specific answers the launcher framework asks for. Texture decoding is enabled
 * for every path, the Workshop actions are added to the launcher panel, and the log sits at one
 * fixed path for every renderer. rendererWarning returns a Russian or English note only for the
 * Vulkan renderer on two known slow configurations and null otherwise. migrate prepares the
 * texture backend, then hands the launcher the game path and any saved language.
 */
package org.zallerex.port;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.zallerex.port.launcher.Launch;
import org.zallerex.port.launcher.PortHooks;
import org.zallerex.port.launcher.WorkshopLauncher;

/** Adapts Zallerex's Workshop/port behaviour to the launcher framework. */
public final class LauncherHooks implements PortHooks {
    @Override
    public boolean decodesOriginalTextures(String absolutePath) {
        // Every path is accepted; the argument is not inspected.
        return true;
    }

    @Override
    public void addLauncherActions(Activity activity, LinearLayout panel) {
        WorkshopLauncher.add(activity, panel);
    }

    @Override
    public String rendererWarning(Context context, String renderer, String openGlRenderer,
        String vulkanDevice) {
        // Russian text is chosen only when the launcher language is exactly "ru"; any other value
        // gets English.
        boolean russian = "ru".equals(Launch.language(context));
        if (!"vulkan".equals(renderer)) return null;
        // Matches one tablet by manufacturer and model, and only on API 30.
        if (Build.VERSION.SDK_INT == 30 && "ONYX".equalsIgnoreCase(android.os.Build.MANUFACTURER) &&
            "GALILEO3".equals(android.os.Build.MODEL)) {
            // This tablet's Vulkan mode starts at a reduced 3D scale.
            return russian ?
                "Драйвер Vulkan этого планшета останавливает кадры при полном разрешении 3D: порт запускает этот режим с масштабом 3D 50% (меняется в «Дополнительных настройках» игры)." :
                "This tablet's Vulkan driver stalls at full 3D resolution: the port starts this mode at 50% 3D scale (Additional settings in the game change it).";
        }
        // Matched as a substring of the OpenGL renderer name; a null name skips this check.
        if (openGlRenderer != null && openGlRenderer.contains("Mali-T")) {
            return russian ?
                "На Mali-T драйвер Vulkan показывает эту игру в несколько раз медленнее OpenGL ES." :
                "On Mali-T the Vulkan driver runs this game several times slower than OpenGL ES.";
        }
        return null;
    }

    @Override
    public String logFile(Context context, String renderer) {
        return "/sdcard/Zallerex/userdata/zallerex.log";
    }

    @Override
    public void migrate(Context context) {
        // Runs before the carried values are handed to the launcher.
        ZallerexTextureBackend.initialize(context.getApplicationContext());
        Map<String, String> carried = new HashMap<>();
        carried.put("part.zallerex.game", "/sdcard/Zallerex/game");
        String lang = context.getSharedPreferences("port", Context.MODE_PRIVATE)
            .getString("language", null);
        // The saved language is carried through GameLanguage.validate; when none is saved, the
        // option is left out of the map.
        if (lang != null) carried.put("option.game_language", GameLanguage.validate(lang));
        Launch.adopt(context, carried);
    }
}
