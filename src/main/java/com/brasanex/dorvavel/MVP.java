package com.brasanex.dorvavel;

/**
 * Codes sent for input. Letters use their uppercase ASCII values (A=65). Control (0x20000) and Alt
 * (0x40000) are added to a base code, for example INFO = Control + B = 131072 + 66 = 131138, and
 * RED = Alt + R = 262144 + 82 = 262226.
 */
public final class MVP {
    static final int A = 65;
    static final int AUDIO = 327690;
    static final int Alt = 262144;
    static final int B = 66;
    static final int BLUE = 262210;
    static final int Back = 27;
    static final int Backspace = 8;
    static final int Control = 131072;
    /**
     * Codes from Custom upward are app actions rather than keys, from SETTINGS = Custom + 1 up to
     * AUDIO = Custom + 10. KeyHandler skips the client-store lookup for any code at or above this
     * value.
     */
    static final int Custom = 327680;
    static final int DEL = 8;
    static final int Down = 40;
    static final int E = 69;
    static final int Enter = 13;
    static final int F = 70;
    static final int F1 = 112;
    static final int F10 = 121;
    static final int F3 = 114;
    static final int F4 = 115;
    static final int F7 = 118;
    static final int F8 = 119;
    static final int F9 = 120;
    static final int G = 71;
    static final int GREEN = 262215;
    static final int GUIDE = 112;
    static final int INFO = 131138;
    static final int K = 75;
    static final int KEYBOARD = 327689;
    static final int LAST_CHANNEL = 131159;
    static final int Left = 37;
    static final int M = 77;
    static final int MEDIA_FAST_FORWARD = 131142;
    static final int MEDIA_MENU = 131149;
    static final int MEDIA_NEXT = 131111;
    static final int MEDIA_PAUSE = 131153;
    static final int MEDIA_PLAY = 131152;
    static final int MEDIA_PLAY_PAUSE = 131151;
    static final int MEDIA_PREVIOUS = 131109;
    static final int MEDIA_RECORD = 131147;
    static final int MEDIA_REWIND = 131154;
    static final int MEDIA_STOP = 131155;
    static final int MUTE = 327685;
    static final int Menu = 36;
    static final int NOTHING = 327688;
    static final int O = 79;
    static final int P = 80;
    static final int PLAY_PAUSE = 327682;
    static final int PageDown = 34;
    static final int PageUp = 33;
    static final int Q = 81;
    static final int R = 82;
    static final int RED = 262226;
    static final int Right = 39;
    static final int S = 83;
    static final int SETTINGS = 327681;
    static final int SUBTITLES = 327684;
    static final int Space = 32;
    static final int Subtract = 109;
    static final int Up = 38;
    static final int VOLDOWN = 327687;
    static final int VOLUME_MUTE = 327680;
    static final int VOLUP = 327686;
    static final int W = 87;
    static final int X = 88;
    static final int Y = 89;
    static final int YELLOW = 262233;
    static final int Z = 90;
    static final int ZOOM = 327683;
    static final int Add = 107;
    static final int Zero = 48;

}
