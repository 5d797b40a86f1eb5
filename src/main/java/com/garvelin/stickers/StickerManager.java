/*
 * Holds the app-wide list of sticker packs, the subset the current user owns, and a background
 * queue that downloads stickers. update replaces the full list and rebuilds the user subset from
 * stored pack names. initializeUserStickerPackNames loads those names once, from a per-user
 * preference or, when none is stored, from packs that are complete and purchased.
 * addUserStickerPack and removeUserStickerPack keep the in-memory name list and the preference in
 * step. addDownload pushes stickers onto a stack that one AsyncTask at a time drains, reporting
 * each sticker and each finished pack to a single listener.
 */
package com.garvelin.stickers;

import android.os.AsyncTask;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton class which manages all Stickers and their download process.
 */
public class StickerManager {

    private static final String TAG = StickerManager.class.getSimpleName();

    private static final StickerManager instance = new StickerManager();
    public static StickerManager getInstance() { return instance; }

    private List<StickerPack> mAllStickerPacks = new ArrayList<>();
    /**
     * Copy-on-write because the download task adds packs from a background thread while other code
     * may be iterating the list.
     */
    private List<StickerPack> mUserStickerPacks = new CopyOnWriteArrayList<>();
    /**
     * Stays null until the first update. addUserStickerPack and removeUserStickerPack dereference
     * it, so update must run before them.
     */
    private List<String> mUserStickerPackNames = null;

    private StickerManager() {}

    public void update(List<StickerPack> list) {
        Logger.d(TAG, "Updating list of sticker packs: " + list);
        // A null list becomes an empty one. A non-null list is kept by reference, not copied.
        mAllStickerPacks = list == null ? new ArrayList<StickerPack>() : list;
        mUserStickerPacks.clear();
        initializeUserStickerPackNames();
        for (StickerPack sp : mAllStickerPacks) {
            // A pack belongs to the user only when it is complete and its name is in the stored
            // name list.
            if (sp.isComplete() && mUserStickerPackNames.contains(sp.getName())) {
                mUserStickerPacks.add(sp);
            }
        }
    }

    public List<StickerPack> getUserStickerPacks() {
        return mUserStickerPacks;
    }

    public boolean isLocal(String name) {
        StickerPack stickerPack = getStickerPack(name);
        // The name lookup ignores case, but membership is then checked on the pack object found.
        return stickerPack == null ? false : mUserStickerPacks.contains(stickerPack);
    }

    public boolean isLocal(StickerPack stickerPack) {
        return mUserStickerPacks.contains(stickerPack);
    }

    public List<StickerPack> getAllStickerPacks() {
        // Returns a copy so callers cannot change the internal list.
        return new ArrayList<>(mAllStickerPacks);
    }

    public StickerPack getStickerPack(String name) {
        for (StickerPack sp : mAllStickerPacks) {
            if (sp.getName().equalsIgnoreCase(name)) {
                return sp;
            }
        }
        return null;
    }

    public Sticker getSticker(String name) {
        Sticker sticker = null;
        if (!Utils.isNullOrEmpty(name)) {
            // Names are expected as "pack: sticker". For example, "Cats: Wave" finds pack "Cats"
            // ignoring case and then asks it for "Wave". A name without ": " splits into one
            // element, and split[1] then throws ArrayIndexOutOfBoundsException.
            String[] split = name.split(": ");
            String stickerPackName = split[0];
            String stickerName = split[1];
            for (StickerPack sp : mAllStickerPacks) {
                if (sp.getName().equalsIgnoreCase(stickerPackName)) {
                    sticker = sp.getSticker(stickerName);
                    break;
                }
            }
        }
        return sticker;
    }

    public void addUserStickerPack(StickerPack pack) {
        Logger.d(TAG, "Adding user sticker pack: " + pack);
        // Both checks keep the lists free of duplicates, and the preference is written only when
        // the name list actually changes.
        if (!mUserStickerPacks.contains(pack)) {
            mUserStickerPacks.add(pack);
        }
        if (!mUserStickerPackNames.contains(pack.getName())) {
            mUserStickerPackNames.add(pack.getName());
            Logger.d(TAG, "New user sticker pack list: " + mUserStickerPackNames);
            DeviceStore.storeStringListPreference(getPreferenceName(), mUserStickerPackNames);
        }
    }

    public void removeUserStickerPack(StickerPack pack) {
        Logger.d(TAG, "Removing user sticker pack: " + pack);
        mUserStickerPacks.remove(pack);
        // The preference is rewritten only if the name was present and actually removed.
        if (mUserStickerPackNames.remove(pack.getName())) {
            Logger.d(TAG, "New user sticker pack list: " + mUserStickerPackNames);
            DeviceStore.storeStringListPreference(getPreferenceName(), mUserStickerPackNames);
        }
    }

    private void initializeUserStickerPackNames() {
        // Loads the names only while the list is null. clearCache empties the list but leaves it
        // non-null, so later updates reuse it without reading the preference again.
        if (mUserStickerPackNames == null) {
            mUserStickerPackNames = new CopyOnWriteArrayList<>();
            List<String> packNames = DeviceStore.getStringListPreference(getPreferenceName());
            // When no list is stored for this user, it is seeded from complete, purchased packs.
            // Their images are prefetched, and the result is stored so later runs read it from the
            // preference.
            if (packNames == null) {
                for (StickerPack pack : mAllStickerPacks) {
                    if (pack.isComplete() && pack.isPurchased()) {
                        mUserStickerPackNames.add(pack.getName());
                        NuImageDownloadManager.fetchImage(pack.getImageUrl());
                    }
                }
                Logger.d(TAG, "Rebuilt user sticker pack list from server: " + mUserStickerPackNames);
                DeviceStore.storeStringListPreference(getPreferenceName(), mUserStickerPackNames);
            } else {
                mUserStickerPackNames.addAll(packNames);
                Logger.d(TAG, "Retrieved user sticker pack list: " + mUserStickerPackNames);
            }
        }
    }

    public static final String USER_STICKER_PACKS = "user.sticker.packs.";
    private String getPreferenceName() {
        // The key is per user id; for example, user id 42 gives "user.sticker.packs.42".
        return USER_STICKER_PACKS + BubblyApplication.getInstance().getCurrentUserId();
    }

    private OnStickerDownloadedListener mDownloadedListener;

    public interface OnStickerDownloadedListener{
        void onSuccess(Sticker pSticker);
        void onSuccess(StickerPack pPack);
        void onFailure(Sticker pSticker);
    }

    public void setOnStickerDownloadedListener(OnStickerDownloadedListener pListener){
        mDownloadedListener = pListener;
    }

    /**
     * Last in, first out: the most recently added sticker downloads first.
     */
    private Stack<Sticker> mDownloads = new Stack<>();
    private List<StickerPack> mPackDownloads = new CopyOnWriteArrayList<>();
    private DownloadTask mDownloadTask = null;

    private boolean runDownload(){
        // At most one task runs at a time. While it runs, new stickers just join the stack it is
        // draining.
        if (mDownloads.size() > 0 && mDownloadTask == null) {
            mDownloadTask = new DownloadTask();
            mDownloadTask.execute();
            return true;
        }
        return false;
    }

    public boolean addDownload(Sticker sticker){
        boolean result = false;
        // Complete stickers are not queued and return false. Re-adding a queued sticker moves it
        // to the top of the stack.
        if (!sticker.isComplete()) {
            if (mDownloads.contains(sticker)) {
                mDownloads.remove(sticker);
            }
            mDownloads.push(sticker);
            runDownload();
            result = true;
        }
        return result;
    }

    public void addDownload(StickerPack pack){
        StickerManager.getInstance().addUserStickerPack(pack);
        mPackDownloads.add(pack);
        for (Sticker s : pack.getStickers()) addDownload(s);
        // If no task was started, for example when every sticker was already complete, the pack is
        // not tracked as downloading.
        if (mDownloadTask == null) mPackDownloads.remove(pack);
    }

    public boolean isPackDownloading(StickerPack pack) {
        return mPackDownloads.contains(pack);
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread, so listener callbacks also arrive off the UI thread.
            // Stack methods are synchronized, and stickers pushed while the loop runs are picked
            // up before it ends.
            while (!mDownloads.empty()) {
                Sticker s = mDownloads.pop();
                if (s.downloadSticker()) {
                    // Pack completion is checked only when a listener is set.
                    if (mDownloadedListener != null) {
                        mDownloadedListener.onSuccess(s);
                        for (StickerPack pack : mPackDownloads) {
                            if (pack.getName().equals(s.getPackName())) {
                                if (pack.isComplete()) {
                                    mDownloadedListener.onSuccess(pack);
                                    Logger.d("stickerdownload", "onSuccess " + pack.toString());
                                    StickerManager.getInstance().addUserStickerPack(pack);
                                    // CopyOnWriteArrayList allows removal while iterating. The
                                    // break stops after the first pack that matches and is
                                    // complete.
                                    mPackDownloads.remove(pack);
                                    break;
                                }
                            }
                        }
                    }
                } else if (mDownloadedListener != null){
                    mDownloadedListener.onFailure(s);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the stack is empty. Clearing the task lets the next
            // addDownload start a new one, and packs still tracked are dropped.
            mDownloadTask = null;
            mPackDownloads.clear();
            Logger.d("stickerdownload", "onPostEx ");
        }
    }

    public void clearCache() {
        Logger.i(this, "Clearing sticker cache");
        mAllStickerPacks.clear();
        mUserStickerPacks.clear();
        if (mUserStickerPackNames != null) {
            mUserStickerPackNames.clear();
        }
        // Stores the cleared name list under the current user's key before sticker files are
        // deleted.
        DeviceStore.storeStringListPreference(getPreferenceName(), mUserStickerPackNames);
        FileUtils.deleteRecursively(FileUtils.getStickerDir());
    }
}
