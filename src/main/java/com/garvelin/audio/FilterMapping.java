/*
 * Holds the lookup tables tying each on-screen filter and background-music choice to resources,
 * internal type numbers, audio files and mixing levels. Tables form parallel groups indexed by
 * screen filter (15 entries), background-music index (11 entries), filter type or loop type, and
 * one index must be used across a group. The static block builds the reverse maps from filter type
 * and loop type, and computeBlend combines a music level with a per-filter adjustment for the
 * dispatcher.
 */
package com.garvelin.audio;

import com.garvelin.framework.R;

public class FilterMapping {

    public static final String EFFECTS_TRACKING = "EFFECT_TRACK";
    /**
     * Counter keys per sound effect, gathered in EFFECTS_TRACKING_NAME in the same order as
     * SOUND_EFFECTS.
     */
    public static final String EFFECT_CLAPPING_COUNT = "effect_clapping_count";
    public static final String EFFECT_RIMSHOT_COUNT = "effect_rimshot_count";
    public static final String EFFECT_LAUGHING_COUNT = "effect_laughing_count";
    public static final String EFFECT_GAME_SHOW_WIN_COUNT = "effect_game_show_win_count";
    public static final String EFFECT_TA_DA_COUNT = "effect_ta_da_count";
    public static final String EFFECT_WHISTLE_COUNT = "effect_whistle_count";
    /**
     * Screen-filter index 0, which maps to filter type 0 and a gain factor of 1.0.
     */
    public static final int NO_FILTER = 0;
    /**
     * Background-music index whose file name is empty and blend amount 0, mapped to loop type 0.
     */
    public static final int NO_BACKGROUND = 4;

    /**
     * Display names per screen filter; every screen-filter table below keeps this same order.
     */
    public static final int[] SCREEN_FILTER_DISPLAY_NAMES = { // index = screen filter
        R.string.filter_name_original,         // Original
        R.string.filter_name_on_stage,         // On stage
        R.string.filter_name_helium,           // Helium
        R.string.filter_name_warm_voice,       // Warm glow
        R.string.filter_name_grab_a_mic,       // Grab a mic
        R.string.filter_name_radio_time,       // Radio time
        R.string.filter_name_echo_cave,        // Echo cave
        R.string.filter_name_witch,            // Witch
        R.string.filter_name_low_pitch,        // Low pitch
        R.string.filter_name_high_pitch,       // High pitch
        R.string.filter_name_villain,          // Villain
        R.string.filter_name_loudspeaker,      // Loudspeaker
        R.string.filter_name_bass_boost,       // Bass boost
        R.string.filter_name_sci_fi,           // Sci-fi
        R.string.filter_name_noise_reducer,    // Noise reducer
    };

    public static final int[] SCREEN_FILTER_ICONS = {
        R.drawable.filter_icon_original,      //Original
        R.drawable.filter_icon_onstage,       //On stage
        R.drawable.filter_icon_helium,        //Helium
        R.drawable.filter_icon_warmglow,      //Warm glow
        R.drawable.filter_icon_grabamic,      //Grab a mic
        R.drawable.filter_icon_radiotime,     //Radio time
        R.drawable.filter_icon_echocave,      //Echo cave
        R.drawable.filter_icon_witch,         //Witch
        R.drawable.filter_icon_lowpitch,      //Low pitch
        R.drawable.filter_icon_highpitch,     //High pitch
        R.drawable.filter_icon_villain,       //Villain
        R.drawable.filter_icon_loudspeaker,   //Loudspeaker
        R.drawable.filter_icon_bassboost,     //Bass boost
        R.drawable.filter_icon_scifi,         //Sci-fi
        R.drawable.filter_icon_noisereducer,  //Noise reducer
    };

    /**
     * Converts a screen filter to the filter type used by FILTER_TYPE_PLAYER_ICONS; types 1, 3 and
     * 11 have no screen filter.
     */
    public static final int[] SCREEN_FILTER_TO_FILTER_TYPE_MAPPING = {
        0,  //Original
        4,  //OnStage
        8,  //Helium
        15, //WarmGlow
        5,  //GrabAMic
        16, //RadioTime
        9,  //EchoCave
        6,  //Witch
        14, //LowPitch
        13, //HighPitch
        7,  //Villain
        17, //Loudspeaker
        12, //BassBoost
        10, //SciFi
        2,  //NoiseReducer
    };

    /**
     * Lower-case names per screen filter, in the same order as the display names.
     */
    public static final String[] SCREEN_FILTER_TO_FILTER_NAME_TYPE_MAPPING = {
        "original",
        "onstage",
        "helium",
        "warmglow",
        "grabamic",
        "radiotime",
        "echocave",
        "witch",
        "lowpitch",
        "highpitch",
        "villain",
        "loudspeaker",
        "bassboost",
        "scifi",
        "noisereducer",
    };

    /**
     * Per screen filter, passed by AudioDispatcher to the filter stage as its gain; the last
     * entry, for the noise reducer, is the only one above 1.0.
     */
    public static final float[] FILTER_GAIN_FACTOR = {
        1.0f,
        0.5f,
        0.7f,
        0.7f,
        0.5f,
        0.9f,
        0.8f,
        0.7f,
        0.8f,
        0.8f,
        0.5f,
        0.8f,
        0.8f,
        0.7f,
        1.5f
    };

    /**
     * Scales the music level per screen filter in computeBlend; every entry is 1.0 except the
     * noise reducer's 0.5, which halves the music level.
     */
    public static final float[] FILTER_AMPLIFICATION_FOR_BACKGROUND_MUSIC = {
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        1.0f,
        0.5f
    };

    /**
     * Display names per background choice; all other background-music tables share this order,
     * with index 4 meaning none.
     */
    public static final int[] BG_MUSIC_DISPLAY_NAMES = {
        R.string.background_name_fairy_tale,
        R.string.background_name_space,
        R.string.background_name_soap_opera,
        R.string.background_name_storyteller,
        R.string.background_name_none,
        R.string.background_name_coffee_shop,
        R.string.background_name_bombay,
        R.string.background_name_hip_hop,
        R.string.background_name_clubbing,
        R.string.background_name_romantic,
        R.string.background_name_comedy,
    };

    public static final int[] BG_MUSIC_ICONS = {
        R.drawable.filter_icon_fairytale,
        R.drawable.filter_icon_startrek,
        R.drawable.filter_icon_soapopera,
        R.drawable.filter_icon_storyteller,
        R.drawable.filter_icon_none,
        R.drawable.filter_icon_cafe,
        R.drawable.filter_icon_bombay,
        R.drawable.filter_icon_hiphop,
        R.drawable.filter_icon_clubbing,
        R.drawable.filter_icon_romantic,
        R.drawable.filter_icon_comedy,
    };

    public static final String[] BG_MUSIC_TO_LOOP_NAME_MAPPING = {
        "fairytale",
        "space",
        "soapopera",
        "storyteller",
        "none",
        "coffeeshop",
        "bombay",
        "hiphop",
        "clubbing",
        "romance",
        "comedy",
    };

    /**
     * Loop type per background choice; the values 0 to 10 each appear once, so the static block
     * can invert it with no gaps.
     */
    public static final int[] BG_MUSIC_TO_LOOP_TYPE_MAPPING = {
        5,  // 0="fairytale"
        9,  // 1="space"
        8,  // 2="soapopera"
        10, // 3="storyteller"
        0,  // 4="none"
        3,  // 5="coffeeshop"
        1,  // 6="bombay"
        6,  // 7="hiphop"
        2,  // 8="clubbing"
        7,  // 9="romance"
        4,  //10="comedy"
    };

    /**
     * Inverse of BG_MUSIC_TO_LOOP_TYPE_MAPPING, filled in by the static block; for example loop
     * type 5 maps back to index 0, fairy tale.
     */
    public static final int[] LOOP_TYPE_TO_BG_MUSIC_MAPPING;

    /**
     * The empty entry for none is what AudioDispatcher treats as no background music.
     */
    public static final String[] BACKGROUND_MUSIC_FILE_NAMES = {
        "fairytale.aac", //Fairy tale
        "startrek.aac",  //Space
        "soapopera.aac", //Soap opera
        "storytime.aac", //Storyteller
        "",              //None
        "coffeeshop.aac",//Coffee shop
        "bollywood.aac", //Bombay
        "hiphop.aac",    //Hip-hop
        "clubbing.aac",  //Clubbing
        "romantic.aac",  //Romance
        "comedy.aac",    //Comedy
    };

    /**
     * Base music level per background choice, before computeBlend applies the filter adjustment; 0
     * for none.
     */
    public static final int[] BACKGROUND_MUSIC_BLEND_AMOUNT = {
        12, //Fairy tale
        12, //Space
         9, //Soap opera
        20, //Storyteller
         0, //None
        35, //Coffee shop
         8, //Bombay
        10, //Hip-hop
         6, //Clubbing
        35, //Romance
        15, //Comedy
    };

    public static final String[] SOUND_EFFECTS = {
        "clapping.wav",
        "rimshot.wav",
        "laughter.wav",
        "gameshow.wav",
        "tada.wav",
        "whistle.wav"
    };

    public static final String[] EFFECTS_TRACKING_NAME = {
        EFFECT_CLAPPING_COUNT,
        EFFECT_RIMSHOT_COUNT,
        EFFECT_LAUGHING_COUNT,
        EFFECT_GAME_SHOW_WIN_COUNT,
        EFFECT_TA_DA_COUNT,
        EFFECT_WHISTLE_COUNT
    };

    /**
     * Indexed by filter type 0 to 17, as produced by SCREEN_FILTER_TO_FILTER_TYPE_MAPPING; entry 0
     * holds -1 rather than a drawable.
     */
    public static final int[] FILTER_TYPE_PLAYER_ICONS = {
        -1,
        R.drawable.filter_icon_boostit, //Boost it
        R.drawable.filter_icon_noisereducer, //Noise reducer
        R.drawable.filter_icon_synth, //Synth
        R.drawable.filter_icon_onstage, //OnStage
        R.drawable.filter_icon_grabamic, //GrabAMic
        R.drawable.filter_icon_witch, //Witch
        R.drawable.filter_icon_villain, //Villain
        R.drawable.filter_icon_helium, //Helium
        R.drawable.filter_icon_echocave, //EchoCave
        R.drawable.filter_icon_scifi, //SciFi
        R.drawable.filter_icon_finetune, //FineTune
        R.drawable.filter_icon_bassboost, //BassBoost
        R.drawable.filter_icon_highpitch, //HighPitch
        R.drawable.filter_icon_lowpitch, //LowPitch
        R.drawable.filter_icon_warmglow, //WarmGlow
        R.drawable.filter_icon_radiotime, //RadioTime
        R.drawable.filter_icon_loudspeaker, //Loudspeaker
    };

    /**
     * Indexed by loop type from BG_MUSIC_TO_LOOP_TYPE_MAPPING, so bombay is 1 and storyteller 10;
     * loop type 0, none, holds -1 rather than a drawable.
     */
    public static final int[] POP_FILTER_DRAWABLES = {
        -1,
        R.drawable.pop_filter_icon_bombay,
        R.drawable.pop_filter_icon_clubbing,
        R.drawable.pop_filter_icon_cafe,
        R.drawable.pop_filter_icon_comedy,
        R.drawable.pop_filter_icon_fairytale,
        R.drawable.pop_filter_icon_hiphop,
        R.drawable.pop_filter_icon_romantic,
        R.drawable.pop_filter_icon_soapopera,
        R.drawable.pop_filter_icon_startrek,
        R.drawable.pop_filter_icon_storyteller,
    };

    /**
     * Inverse of SCREEN_FILTER_TO_FILTER_TYPE_MAPPING with 18 slots; slots 1, 3 and 11 have no
     * screen filter and keep Java's default 0, the same value as the original filter.
     */
    public static final int[] FILTER_TYPE_TO_SCREEN_FILTER_MAPPING;

    /**
     * Compute the relative blend amount to use when blending the
     * audio from the bgMusic and the filter chosen.
     *
     * @param bgMusic background music index
     * @param filter filter index
     * @return The blend amount for the background music
     */
    public static int computeBlend( final int bgMusic, final int filter ) {
        // Indices outside 0 to 10 or 0 to 14 throw ArrayIndexOutOfBoundsException. Example: coffee
        // shop (5, level 35) with the noise reducer (14, 0.5) gives 17.5, truncated to 17.
        float musicLevel = (float) BACKGROUND_MUSIC_BLEND_AMOUNT[bgMusic];
        float filterAdjust = FILTER_AMPLIFICATION_FOR_BACKGROUND_MUSIC[filter];
        return (int) (musicLevel * filterAdjust);
    }

    /**
     * Class has nothing but static defs.
     */
    private FilterMapping() {}

    static {
        // The inverse gets one slot per loop type from 0 to the largest value; since each type
        // appears once, every slot is written.
        int max = 0;
        for ( int i : BG_MUSIC_TO_LOOP_TYPE_MAPPING )
            if ( i > max )
                max = i;
        int[] remap = new int[max + 1];
        for ( int i = 0; i < BG_MUSIC_TO_LOOP_TYPE_MAPPING.length; i++ )
            remap[ BG_MUSIC_TO_LOOP_TYPE_MAPPING[i] ] = i;
        LOOP_TYPE_TO_BG_MUSIC_MAPPING = remap;

        // Inverse of SCREEN_FILTER_TO_FILTER_TYPE_MAPPING
        max = 0;
        // Same inversion for filter types: the largest is 17, giving 18 slots, of which 15 are
        // written.
        for ( int m : FilterMapping.SCREEN_FILTER_TO_FILTER_TYPE_MAPPING )
          if ( m > max )
            max = m;
        remap = new int[max + 1];
        for ( int c = 0; c < FilterMapping.SCREEN_FILTER_TO_FILTER_TYPE_MAPPING.length; c++ )
          remap[FilterMapping.SCREEN_FILTER_TO_FILTER_TYPE_MAPPING[c]] = c;
        FILTER_TYPE_TO_SCREEN_FILTER_MAPPING = remap;
    }

}
