package com.ixlerel.dev5820.app636799;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: uri to CacheItem, at most maxSize items. Past that the least recently used
 * item is dropped and its downloaded file deleted, which deleteListener hears of. The map is
 * used from the service, the workers and the screens' background tasks, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > maxSize) {
                evicted(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void evicted(CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            File f = new File(getDirectory(), item.fileName);
            boolean deleted = f.delete() || !f.exists();
            if (deleteListener != null) {
                deleteListener.onDeleted(item.uri, f.getPath(), deleted);
            }
        }
    }

    /**
     * The item of uri, made if absent.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void changeState(CacheItem item, CacheItem.CacheState state) {
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(item.uri, state);
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Never null: a uri not in the map gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        changeState(item(uri), state);
    }

    public synchronized void setPosition(String uri, int position, CacheItem.CacheState withStatus) {
        CacheItem item = item(uri);
        item.position = position;
        changeState(item, withStatus);
    }

    public synchronized void setSize(String uri, int byteSize) {
        item(uri).size = byteSize;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    /**
     * The file lies in the cache directory, so only its name is kept.
     */
    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    /**
     * Full path of the local copy of uri, "" if it has none.
     */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The app's own cache folder on the external storage. Example:
     * "/storage/emulated/0/Android/data/com.ixlerel.dev5820.app636799/cache/audio".
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev5820.app636799/cache/audio").getPath();
    }

    /**
     * Where uri is downloaded to: its last path segment in the cache directory, after the hash of
     * the whole uri so that equal names from different places do not clash. Example:
     * "http://host/a/song.mp3" gives ".../cache/audio/1f2e3d4c-song.mp3".
     */
    public String buildPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
    }

    /**
     * Copies the items of other into this map; an item of other replaces one of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.uri, item);
            }
        }
    }

    /**
     * Adds the items saved in the private file fileName. Throws FileNotFoundException if there is
     * no such file. When task is cancelled the map is left unchanged.
     */
    public void load(Context context, String fileName, Cancelable task) throws IOException {
        List<CacheItem> loaded = new ArrayList<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.size = in.readInt();
                item.position = in.readInt();
                loaded.add(item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            for (CacheItem item : loaded) {
                items.put(item.uri, item);
            }
        }
    }

    /**
     * Writes the items to the private file fileName. The file is written under another name and
     * then renamed, so a failed or cancelled save leaves the old file as it was.
     */
    public void save(Context context, String fileName, Cancelable task) throws IOException {
        List<CacheItem> copies = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        boolean done = false;
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(copies.size());
                for (CacheItem item : copies) {
                    if (task != null && task.isCancelled()) {
                        return;
                    }
                    out.writeUTF(item.uri);
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.size);
                    out.writeInt(item.position);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            done = true;
        } finally {
            if (!done) {
                temp.delete();
            }
        }
    }
}
