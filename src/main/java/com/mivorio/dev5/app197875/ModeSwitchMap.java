/*
 * Maps enum ordinals to switch case numbers 1 to 3, filled once when the class loads. Any ordinal
 * not assigned stays 0.
 */
package com.mivorio.dev5.app197875;

// Ordinal lookup tables for switch statements over ErrorType and RepeatMode.
final class ModeSwitchMap {

    /**
     * The array is sized from the enum's constants at runtime, so every ordinal indexes inside it.
     */
    static final int resultMapping[] = new int[ErrorType.values().length];
    static final int repeatMapping[];

    static 
    {
        // Each assignment has its own NoSuchFieldError guard. A constant absent at runtime skips
        // only its entry and the rest still load.
        try
        {
            resultMapping[ErrorType.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            resultMapping[ErrorType.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            resultMapping[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        // The RepeatMode table follows the same pattern: OFF maps to 1, ONE_TRACK to 2, ALL_TRACKS
        // to 3.
        repeatMapping = new int[RepeatMode.values().length];
        try
        {
            repeatMapping[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            repeatMapping[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try
        {
            repeatMapping[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
    }
}
