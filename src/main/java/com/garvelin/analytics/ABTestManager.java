package com.garvelin.analytics;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.VariablesChangedCallback;

/**
 * Singleton holding Leanplum A/B values. It also saves them in DeviceStore, so the last known
 * values can be read before Leanplum syncs.
 */
public class ABTestManager {
    private static ABTestManager instance;
    private static final String POST_CARD_VALUE_VARIABLE = "postCardValue";
    private static final String LEAN_PLUM_PREF_BASE = "leanplum.";
    private static final String ENABLE_STICKER_RECOMMEND = "stickerRecommendedValue";

    private static final String ENABLE_INSTANT_MESSAGING = "enableIM";

    /**
     * Filled in by Leanplum once initialize has registered this class with
     * Parser.parseVariablesForClasses.
     */
    @Variable
    public static boolean stickerRecommended;

    @Variable
    public static int postCardValue;

    private int postCardValueCache;
    private boolean readPostCardValueCache = false;

    private boolean syncedLeanplum = false;

    // private constructor for singleton
    private ABTestManager() {
    }

    // Method for instantiating the singleton class
    public static synchronized ABTestManager getInstance() {
        if (instance == null) {
            instance = new ABTestManager();
        }
        return instance;
    }

    /**
     * Call before reading values. Each update is saved under "leanplum." plus the variable name,
     * e.g. "leanplum.postCardValue".
     */
    public void initialize(BubblyApplication instance) {
        Logger.d(this, "Telling Leanplum to parse this class for variables");

        Parser.parseVariablesForClasses(ABTestManager.class);

        LeanplumActivityHelper.enableLifecycleCallbacks(instance);

        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                Logger.i(ABTestManager.this, "Leanplum: Received update to variables");
                // Set on the first update and never reset. From then on the dynamic getters return
                // the live fields.
                syncedLeanplum = true;
                DeviceStore.storeIntegerPreference(LEAN_PLUM_PREF_BASE + POST_CARD_VALUE_VARIABLE, postCardValue);
                DeviceStore.storeBooleanPreference(LEAN_PLUM_PREF_BASE + ENABLE_STICKER_RECOMMEND, stickerRecommended);
                Logger.d(ABTestManager.this, "Leanplum: stickerRecommended = " + stickerRecommended);
                Logger.d(ABTestManager.this, "Leanplum: postCardValue = " + postCardValue);
            }
        });
    }

    /**
     * Copies the live value into the cache only after a sync. Before that the cache stays
     * unchanged.
     */
    public void checkpoint() {
        if (syncedLeanplum) {
            postCardValueCache = postCardValue;
        }
    }

    public boolean hasReceivedValues() {
        return syncedLeanplum;
    }

    /**
     * Reads the stored preference once per instance. After that only checkpoint() changes the
     * returned value, so it stays stable between checkpoints.
     */
    public int getPostCardValue() {
        if (!readPostCardValueCache) {
            postCardValueCache = DeviceStore.getIntegerPreference(LEAN_PLUM_PREF_BASE + POST_CARD_VALUE_VARIABLE);
            readPostCardValueCache = true;
            Logger.d(this, "Leanplum Cache: postCardValueCache = " + postCardValueCache);
        }
        return postCardValueCache;
    }

    /**
     * Before a sync this falls back to the cache. The cache is 0 unless getPostCardValue or
     * checkpoint has set it.
     */
    public int getPostCardValueDynamic() {
        return hasReceivedValues() ?
                postCardValue : postCardValueCache;
    }

    /**
     * Before a sync this reads the stored preference on every call, with no caching.
     */
    public boolean getStickerRecommendedValueDynamic() {
        return hasReceivedValues() ? stickerRecommended :
                DeviceStore.getBooleanPreference(LEAN_PLUM_PREF_BASE + ENABLE_STICKER_RECOMMEND);
    }
}
