/*
 * Holds the favorites screen's categories (ActionItem types) and the user's bookmarks, and decides
 * which bookmarks belong to each category by the type's action. reloadTypes sorts the cached types
 * at once and starts a TypeLoadTask, which fetches types from the network and reports their titles
 * to TypeListener. reloadBookmarks pulls bookmarks from IBackendService and sorts them by
 * posWeight. Removal dispatches on the action: it tells the MyFavorActivity to delete in the
 * cloud, edits the in-memory list, then calls the backend. Shared state is guarded by
 * synchronizing on the interned literal "DataHelper", which any code locking the same literal also
 * shares.
 */
package com.alvilin.livevideo.support;

import android.content.Context;
import android.os.AsyncTask;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.api.impl.types.ActionItem;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.cache.MyFavorTypeCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.StringUtil;
import com.alvilin.livevideo.MyFavorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class FavoriteManager {
    private Context context;
    private MyFavorTypeCache dataSource;
    private List<Bookmark> bookmarks;
    private List<ActionItem> types;
    private TypeLoadTask loadTask;
    private TypeListener listener;
    private IBackendService api;
    private MyFavorActivity activity;
    /**
     * Newest updateTime comes first. The long difference is reduced to its sign rather than cast
     * to int, so large gaps cannot overflow the result.
     */
    private static final Comparator<Bookmark> timeComparator = new Comparator<Bookmark>() {
        @Override
        public int compare(Bookmark lhs, Bookmark rhs) {
            long l = rhs.updateTime - lhs.updateTime;
            return l > 0 ? 1 : (l < 0 ? -1 : 0);
        }
    };

    /**
     * Largest posWeight comes first, with the same reduction to the sign of the difference.
     */
    private static final Comparator<Bookmark> updateComparator = new Comparator<Bookmark>() {
        @Override
        public int compare(Bookmark lhs, Bookmark rhs) {
            long l = rhs.posWeight - lhs.posWeight;
            return l > 0 ? 1 : (l < 0 ? -1 : 0);
        }
    };

    /**
     * Sorts by index ascending, then by type. Example: index 2 against index 5 gives -3, so index
     * 2 is placed first.
     */
    Comparator<ActionItem> typeComparator = new Comparator<ActionItem>() {
        @Override
        public int compare(ActionItem lhs, ActionItem rhs) {
            int out = 0;
            if(lhs.index != rhs.index) {
                out = lhs.index - rhs.index;
            } else if(lhs.type != rhs.type){
                out = lhs.type - rhs.type;
            }
            return out;
        }
    };

    public FavoriteManager(Context context, TypeListener listener, IBackendService api) {
        bookmarks = new LinkedList<Bookmark>();
        types = new ArrayList<ActionItem>();
        this.context = context;
        this.api = api;
        this.dataSource = MyFavorTypeCache.getInstance();
        this.listener = listener;
        // The cast throws ClassCastException unless the context is a MyFavorActivity.
        this.activity = (MyFavorActivity)context;
    }
    
    public void reloadTypes() {
        synchronized ("DataHelper") {
            // The cached types are sorted and usable before the network task finishes.
            types = dataSource.getAll(context);
            Collections.sort(types, typeComparator);
            // Starts a new task when none exists, the previous one finished, or cancel(true)
            // succeeds. The short-circuit order means cancel is tried only on a task that exists
            // and is not finished.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED
                    || loadTask.cancel(true) || loadTask.isCancelled()) {
                loadTask = (TypeLoadTask) new TypeLoadTask().execute();
            }
        }
    }

    /**
     * The old list is cleared and replaced only after a successful fetch. If getBookmarks throws
     * or returns null, the old list stays in place.
     */
    public void reloadBookmarks() {
        synchronized ("DataHelper") {
            try {
                List<Bookmark> fetched = this.api.getBookmarks();
                if (fetched != null) {
                    if (bookmarks != null) {
                        bookmarks.clear();
                    }
                    bookmarks = fetched;
                    Collections.sort(bookmarks, updateComparator);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not locked. Null entries and blank titles are skipped, so positions in this list may not
     * match type indexes when any entry is skipped.
     */
    public List<String> getTypeNames() {
        List<String> names = new LinkedList<String>();
        if(types != null && !types.isEmpty()) {
            for(ActionItem t : types) {
                if(t != null && !StringUtil.isBlank(t.title)) {
                    names.add(t.title);
                }
            }
        }
        return names;
    }

    /**
     * Returns null for an out-of-range index. Otherwise builds a new list in the order of
     * bookmarks, which is posWeight descending.
     */
    public List<Bookmark> getBookmarksOfType(int index) {
        synchronized ("DataHelper") {
            // Returns null for an out-of-range index.
            if(index < 0 || index >= types.size()) return null;
            
            ActionItem type = types.get(index);
            List<Bookmark> entries = new LinkedList<Bookmark>();
            for(Bookmark b : bookmarks) {
                if(isBookmarkOfType(b, type)) {
                    entries.add(b);
                }
            }
            return entries;
        }
    }

    /**
     * "fav" and "chase_drama" both need collected == 1 and split on whether categoryId is among
     * the favor category ids. "history" excludes bookmarks flagged as favorite. Unknown actions
     * match nothing.
     */
    private boolean isBookmarkOfType(Bookmark bookmark, ActionItem type) {
        String action = type.action;
        if (action.equals("all")) {
            return true;
        }
        if (action.equals("history")) {
            // history requires a lastPosition other than -1.
            return bookmark.lastPosition != -1 && !bookmark.isFavorite();
        }
        if (action.equals("fav")) {
            // The visible category ids are fetched from CategoryCache on every test.
            return bookmark.collected == 1 && CategoryCache.getInstance().getVisibleIds(context)
                    .contains(Integer.valueOf(bookmark.categoryId));
        }
        if (action.equals("chase_drama")) {
            return bookmark.collected == 1 && !CategoryCache.getInstance().getVisibleIds(context)
                    .contains(Integer.valueOf(bookmark.categoryId));
        }
        if (action.equals("type")) {
            return bookmark.type == type.type;
        }
        if (action.equals("fav_chase_drama")) {
            return bookmark.collected == 1;
        }
        if (type.action.equals("like")) {
            return bookmark.isLike == 1;
        }
        return false;
    }

    /**
     * 移除类型收藏夹项
     */
    public boolean removeBookmark(Bookmark h, int typeIndex) {
        // Returns false for an invalid index or argument, otherwise the result of the removal.
        synchronized ("DataHelper") {
            if(typeIndex < 0 || typeIndex >= types.size()) return false;
            ActionItem t = types.get(typeIndex);
            if (h == null || t == null) return false;
            return removeBookmarkOfType(h, t);
        }
    }

    /**
     * 移除类型收藏夹项
     */
    private boolean removeBookmarkOfType(Bookmark holder, ActionItem type) {
        // Every path returns true, including unknown actions. Exceptions from the backend calls
        // are ignored and do not change the result.
        String action = type.action;
        
        if("all".equals(action)) { // remove whole bookmark in all
            // "all" deletes the whole record in the cloud, in memory and in the backend.
            activity.deleteDataInCloud(holder);
            removeFromList(holder.programId, this.bookmarks);
            try {
                api.deleteRecord(holder.programId);
            } catch (Exception e) {
            }
            return true;
        }
        
        if("chase_drama".equals(action) || "fav".equals(action) || "fav_chase_drama".equals(action)) {
            activity.deleteFavInCloud(holder);
            // collected is cleared in place. The bookmark leaves the list only when it has no
            // position (-1) or is flagged favorite; otherwise it stays listed for history.
            holder.collected = 0;
            if((holder.lastPosition == -1) || holder.isFavorite()){
                removeFromList(holder.programId, this.bookmarks);
            }
            try {
                api.deleteFavoriteRecord(holder.programId);
            } catch (Exception e) {
            }
            return true;
        }
        
        if("history".equals(action) || "like".equals(action)) {
            // A bookmark that is not collected is deleted outright. A collected one is kept,
            // flagged, and written back through updateBookmark, so it survives for the collected
            // lists.
            if(holder.collected != 1){ //not chase
                activity.deleteHistoryInCloud(holder);
                removeFromList(holder.programId, this.bookmarks);
                try {
                    api.deleteRecord(holder.programId);
                } catch (Exception e) {
                }
            }else{
                //只在历史中移除 setFave = 1
                holder.favorite = 1;
                try {
                    api.updateBookmark(holder);
                } catch (Exception e) {
                }
            }
            return true;
        }
        
        return true;
    }

    /**
     * Removes only the first bookmark whose programId matches. The break is required: removing
     * during a for-each and then continuing would throw ConcurrentModificationException.
     */
    private static void removeFromList(String id,List<Bookmark> items){
        for(Bookmark item : items){
            if(id.equals(item.programId)){
                items.remove(item);
                break;
            }
        }
    }
    
    public ActionItem getType(int index) {
        // Returns null for an empty or missing list or an out-of-range index.
        if(types == null || types.size() == 0 || index < 0 || index >= types.size()) return null;
        return types.get(index);
    }
        
    private final class TypeLoadTask extends AsyncTask<Object, Object, List<ActionItem>> {

       @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
       
        @Override
        protected List<ActionItem> doInBackground(Object... params) {
            return loadTypes();
        }
        
        @Override
        protected void onPostExecute(List<ActionItem> t) {
            // Runs on the UI thread. It notifies only when loadTypes returned data and at least
            // one title is non-blank.
            if (listener != null && t != null) {
                List<String> names = getTypeNames();
                if(!names.isEmpty()) {
                    listener.onTypeDataUpdate(names);
                }
            }
        }

        /**
         * On an exception or an empty result, returns null and leaves the cached types in place,
         * so no notification follows.
         */
        private List<ActionItem> loadTypes() {
            try {
                dataSource.fetchFromNet(context);
                List<ActionItem> data = dataSource.getAll(context);
                if(data != null && !data.isEmpty()) {
                    // The lock is taken because the UI thread reads types through the other
                    // methods.
                    synchronized ("DataHelper") {
                        types = data;
                        Collections.sort(types, typeComparator);
                        return types;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
               
    }
    
    public interface TypeListener {
        /**
         * 对应的data数据缓存已更新
         */
        void onTypeDataUpdate(List<String> typeNames);
    }
    
    public static boolean isLikeType(ActionItem t){
        return StringUtil.isEqual(t.action, "like");
    }
}
