/*
 * Builds the screen rectangles of the touch controls for one named profile. computeLayout first
 * tries the profile's XML file for the exact screen size and keyboard state. On any failure it
 * falls back to defaultControls, which places each control at its sheet size scaled by
 * controlScale. The result is an insertion-ordered map from control name to Rect.
 */
package com.zalvevik.gba.controls;

import android.graphics.Rect;
import android.net.Uri;

import com.zalvevik.gba.AppDirs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The control layout of one layout profile: read from the profile's file for the screen size, or
 * the default layout when there is none.
 */
public class ConfiguredVideoLayout extends ControlBitmaps {

    private final String profile;
    private final ControlScale controlScale;

    public ConfiguredVideoLayout(String profile, ControlScale controlScale) {
        this.profile = profile;
        this.controlScale = controlScale;
    }

    /**
     * Returns the layout file of this profile for the given screen size and keyboard state.
     */
    public File layoutFile(int width, int height, boolean keyboardHidden) {
        // The profile name is Uri-encoded; e.g. profile "my pad" at 800x480 with the keyboard
        // hidden gives "my%20pad-800x480.xml", and with the keyboard open gives
        // "my%20pad-800x480-kbopen.xml".
        return new File(AppDirs.getLayoutDir(), Uri.encode(profile) + "-" + width + "x" + height
                + (keyboardHidden ? "" : "-kbopen") + ".xml");
    }

    @Override
    public Map<String, Rect> computeLayout(int width, int height, boolean keyboardHidden) {
        // The file is <screen><control type="dpad" bounds="l,t,r,b"/>...</screen>, as the layout
        // editor writes it; the controls keep the file's order.
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(layoutFile(width, height, keyboardHidden));
            // getElementsByTagName finds control elements at any depth below the root, in document
            // order.
            NodeList nodes = document.getDocumentElement().getElementsByTagName("control");
            Map<String, Rect> controls = new LinkedHashMap<String, Rect>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // A bounds value with fewer than four numbers, or a part that is not a number,
                // throws, which drops the whole file for the defaults rather than just that
                // control.
                String[] bounds = element.getAttribute("bounds").split(",");
                // A repeated type replaces the earlier Rect but keeps the earlier position in the
                // map.
                controls.put(element.getAttribute("type"), new Rect(Integer.parseInt(bounds[0]),
                        Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]),
                        Integer.parseInt(bounds[3])));
            }
            return controls;
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            // Other failures, such as malformed XML, are printed before the defaults are used,
            // while a missing file falls back without output.
            e.printStackTrace();
        }
        return defaultControls(width, height, keyboardHidden);
    }

    /**
     * Returns the default layout: the video at 3:2 as large as the screen allows, the d-pad at the
     * bottom left, A/B at the bottom right, L and R in the top corners with the load, save,
     * fast-forward, screenshot and menu buttons in a row between them, and select/start at the
     * bottom center. On a screen taller than wide the controls go below the video.
     */
    public Map<String, Rect> defaultControls(int width, int height, boolean keyboardHidden) {
        Map<String, Rect> controls = new LinkedHashMap<String, Rect>();

        // Gives the widest 3:2 rectangle that fits; e.g. 800x480 gives min(800, 720) = 720 by 480,
        // centered 40 pixels from the left, and 480x800 gives 480 by 320.
        int videoWidth = Math.min(width, height * 3 / 2);
        int videoHeight = videoWidth * 2 / 3;
        Rect video = new Rect(0, 0, videoWidth, videoHeight);
        video.offset((width - videoWidth) / 2, 0);
        controls.put("video", video);

        // In portrait the top-row controls start just below the video; in landscape or on a square
        // screen they sit at the top edge over the video.
        int top = height > width ? video.bottom : 0;

        Rect dpad = scaled(ControlBitmaps.DPAD);
        dpad.offsetTo(0, height - dpad.height());
        controls.put("dpad", dpad);

        Rect ab = scaled(ControlBitmaps.AB);
        ab.offsetTo(width - ab.width(), height - ab.height());
        controls.put("ab", ab);

        Rect start = scaled(ControlBitmaps.START);
        start.offsetTo((width - start.width()) / 2, height - start.height());
        controls.put("start", start);

        Rect tl = scaled(ControlBitmaps.TL);
        tl.offsetTo(0, top);
        controls.put("tl", tl);

        Rect tr = scaled(ControlBitmaps.TR);
        tr.offsetTo(width - tr.width(), top);
        controls.put("tr", tr);

        String[] buttonNames = {"load", "save", "ff", "ss", "menu"};
        Rect[] buttonRects = {ControlBitmaps.LOAD, ControlBitmaps.SAVE,
                ControlBitmaps.FAST_FORWARD, ControlBitmaps.SCREENSHOT, ControlBitmaps.MENU};
        // The row is centered by taking the screen width less the summed button widths and halving
        // it; at pixelScale 1.5 each button is 60 wide, so on 800 pixels x = (800 - 300) / 2 =
        // 250.
        int x = width;
        for (Rect buttonRect : buttonRects) {
            x -= scaled(buttonRect).width();
        }
        x /= 2;
        for (int i = 0; i < buttonNames.length; i++) {
            Rect button = scaled(buttonRects[i]);
            button.offsetTo(x, top);
            controls.put(buttonNames[i], button);
            x += button.width();
        }

        return controls;
    }

    // the size of a sheet rectangle on screen, at the origin
    private Rect scaled(Rect sheetRect) {
        // Only the size of the sheet rectangle matters; the cast truncates, so 40 sheet pixels at
        // scale 1.33 become 53.
        return new Rect(0, 0, (int) (sheetRect.width() * controlScale.pixelScale),
                (int) (sheetRect.height() * controlScale.pixelScale));
    }
}
