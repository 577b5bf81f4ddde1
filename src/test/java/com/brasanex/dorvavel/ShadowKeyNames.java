package com.brasanex.dorvavel;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * The host's key names: Robolectric's KeyEvent reads names but has none to give, so keyCodeToString
 * would give bare numbers where a device gives KEYCODE_ names.
 */
@Implements(KeyEvent.class)
public class ShadowKeyNames extends ShadowKeyEvent {
    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        for (Field field : KeyEvent.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("KEYCODE_") && field.getType() == int.class
                        && field.getInt(null) == keyCode) {
                    return field.getName().substring("KEYCODE_".length());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
