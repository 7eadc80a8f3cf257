/*
 * Holds fields for one of two setups and provides static helpers that add or remove one of four
 * platform menu items. The ViewOwner constructor stores the owner with Bounds.ZERO and leaves the
 * other fields null. The File constructor wires a main-looper Handler, a new HttpDownloader, the
 * executor, the import task and an empty ConcurrentHashMap. addMenuItem maps an item through
 * HashHelper.menuCode to an id, an order and a title. updateMenuItem adds or removes that item
 * depending on whether a Clock is given.
 */
package app.voice2;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import app.download.HttpDownloader;
import functions.Clock;
import geometry.Bounds;
import node.ViewOwner;
import runtime.IllegalActionException;
import app.tts.service.CatalogImportTask;
import stream.HashHelper;

public final class MenuHelper {
    public Object handler;
    public final Serializable directory;
    public Object payload;
    public Object sink;
    public Object executor;
    public Serializable tasks;

    public MenuHelper(ViewOwner owner) {
        Bounds zero = Bounds.ZERO;
        this.directory = owner;
        this.executor = zero;
        this.payload = null;
        this.handler = null;
        this.sink = null;
        this.tasks = null;
    }

    public MenuHelper(File file, ExecutorService executorService, CatalogImportTask importTask) {
        // This handler is bound to the main looper and is stored in handler.
        Handler handler = new Handler(Looper.getMainLooper());
        HttpDownloader httpDownloader = new HttpDownloader();
        this.directory = file;
        this.executor = executorService;
        this.payload = importTask;
        this.handler = handler;
        this.sink = httpDownloader;
        this.tasks = new ConcurrentHashMap<>();
    }

    public static void addMenuItem(int item, Menu menu) {
        int itemId = HashHelper.menuCode(item);
        int titleRes;
        int code = HashHelper.menuCode(item);
        // Codes 0 to 3 select copy, paste, cut and select-all; any other code throws
        // IllegalActionException before the menu is touched.
        if (code == 0) {
            titleRes = android.R.string.copy;
        } else if (code == 1) {
            titleRes = android.R.string.paste;
        } else if (code == 2) {
            titleRes = android.R.string.cut;
        } else if (code == 3) {
            titleRes = android.R.string.selectAll;
        } else {
            throw new IllegalActionException();
        }
        // The item id and the order both equal menuCode(item). setShowAsAction(1) is
        // MenuItem.SHOW_AS_ACTION_IF_ROOM.
        menu.add(0, itemId, HashHelper.menuCode(item), titleRes).setShowAsAction(1);
    }

    public static void updateMenuItem(Menu menu, int item, Clock clock) {
        // The item is added only when a clock is given and the menu lacks the item. It is removed
        // only when the clock is null and the item exists. In the other two cases the menu is
        // unchanged, so repeated calls never duplicate an item.
        if (clock == null || menu.findItem(HashHelper.menuCode(item)) != null) {
            if (clock == null && menu.findItem(HashHelper.menuCode(item)) != null) {
                menu.removeItem(HashHelper.menuCode(item));
            }
        } else {
            MenuHelper.addMenuItem(item, menu);
        }
    }
}
