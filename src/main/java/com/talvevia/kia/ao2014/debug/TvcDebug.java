/*
 * Static registry of serve entries for tuning. create builds the seven entries and restores each
 * one's tuned values from SharedPreferences; destroy saves them and clears the registry; getTvc
 * looks an entry up by code while the registry exists. Each entry takes its default power, ranges
 * and delay from its ServeDifficulty and the Swing.Serve with the same code, and the tuned values
 * fall back to these defaults when nothing is saved yet.
 */
package com.talvevia.kia.ao2014.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvevia.kia.ao2014.Swing;

public class TvcDebug {

    /**
     * Null before create and after destroy; getTvc returns null in both states.
     */
    public static TvcDebug[] TVCs = null;

    public static TvcDebug getTvc(String s) {
        if (TVCs != null) {
            // Throws NumberFormatException when s is not an integer, but only while the registry
            // exists.
            int code = Integer.valueOf(s);
            // Also matching s + 1 lets an even code find the next odd entry, e.g. "213302" finds
            // Kicker Serve at "213303".
            String secondCode = String.valueOf(code + 1);
            for (TvcDebug tvc : TVCs) {
                if (tvc.code.equals(s) || tvc.code.equals(secondCode)) {
                    return tvc;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public static void create(Context context) {
        TVCs = new TvcDebug[]{
                new TvcDebug("Slow Serve", "213301", Swing.ServeDifficulty.EASY),
                new TvcDebug("Kicker Serve", "213303", Swing.ServeDifficulty.HARD),
                new TvcDebug("Slice Serve", "213305", Swing.ServeDifficulty.MEDIUM),
                new TvcDebug("Flat Serve", "213307", Swing.ServeDifficulty.EASY),
                new TvcDebug("Slider Serve", "213309", Swing.ServeDifficulty.MEDIUM),
                new TvcDebug("Bomb Serve", "213311", Swing.ServeDifficulty.HARD),
                new TvcDebug("Jammer Serve", "213313", Swing.ServeDifficulty.HARD)
        };
        // Restoring right after construction replaces the zero tuned values with saved or default
        // ones.
        for (TvcDebug t : TVCs) {
            t.restore(context);
        }
    }

    public static void destroy(Context context) {
        if (TVCs != null) {
            for (TvcDebug t : TVCs) {
                t.save(context);
            }
            TVCs = null;
        }
    }

    public final String name;
    public final String code;
    public final Swing.ServeDifficulty defaultDifficulty;
    public final float defaultPerfectPower;
    public final long defaultTimingRange;
    public final float defaultPowerRange;
    public final long defaultDelay;

    /**
     * Tuned values start at zero and hold real values only after restore.
     */
    private float tunedPerfectPower;
    private float tunedPowerRange;
    private long tunedTimingRange;
    private long tunedDelay;

    private TvcDebug(String name, String code, Swing.ServeDifficulty difficulty) {
        this.name = name;
        this.code = code;
        defaultDifficulty = difficulty;
        defaultPerfectPower = difficulty.perfectPower;
        defaultTimingRange = difficulty.timingRange;
        defaultPowerRange = difficulty.powerRange;
        Swing.Serve serve = Swing.Serve.getByCode(Integer.parseInt(code));
        defaultDelay = serve.getDelay();
    }

    @Override
    public String toString() {
        return name + " : " + defaultDifficulty.name();
    }

    public float getTunedPerfectPower() {
        return tunedPerfectPower;
    }

    public void setTunedPerfectPower(float tunedPerfectPower) {
        this.tunedPerfectPower = tunedPerfectPower;
    }

    public long getTunedTimingRange() {
        return tunedTimingRange;
    }

    public void setTunedTimingRange(long tunedTimingRange) {
        this.tunedTimingRange = tunedTimingRange;
    }

    public long getTunedDelay() {
        return tunedDelay;
    }

    public void setTunedDelay(long delay) {
        tunedDelay = delay;
    }

    public float getTunedPowerRange() {
        return tunedPowerRange;
    }

    public void setTunedPowerRange(float tunedPowerRange) {
        this.tunedPowerRange = tunedPowerRange;
    }

    public void save(Context context) {
        // Each entry has its own private preferences file named by its code, so entries never
        // overwrite each other.
        SharedPreferences.Editor prefs = context.getSharedPreferences(code, Context.MODE_PRIVATE).edit();
        prefs.putFloat("power", tunedPerfectPower);
        prefs.putFloat("powerRange", tunedPowerRange);
        prefs.putLong("time", tunedTimingRange);
        prefs.putLong("delay", tunedDelay);
        prefs.commit();
    }

    public void restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(code, Context.MODE_PRIVATE);
        // Missing keys fall back to the defaults, so a first run uses the difficulty and serve
        // values.
        tunedPerfectPower = prefs.getFloat("power", defaultPerfectPower);
        tunedPowerRange = prefs.getFloat("powerRange", defaultPowerRange);
        tunedTimingRange = prefs.getLong("time", defaultTimingRange);
        tunedDelay = prefs.getLong("delay", defaultDelay);
    }
}
