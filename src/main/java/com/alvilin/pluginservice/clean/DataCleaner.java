/*
 * Deletes files and directories named by clean tasks, each task running at most once. A task's
 * path is removed only if it exists, passes the item's own match rules and its id is still enabled
 * in the clean-task preferences. Every task with a usable id and path is then disabled, whether or
 * not anything was deleted.
 */
package com.alvilin.pluginservice.clean;

import android.content.Context;

import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.pluginservice.config.ClearConfigItem;
import com.alvilin.pluginservice.prefs.CleanTaskPrefs;

import java.io.File;
import java.util.List;

public final class DataCleaner {

    private Context context;
    
    public DataCleaner(Context context) {
        super();
        this.context = context;
    }
    
    public final void clean(List<ClearConfigItem> cleanTasks) {
        if (!CollectionUtils.isEmpty(cleanTasks)) {
            for (ClearConfigItem item : cleanTasks) {
                if (item != null) {
                    // Items with a blank task id or path are only logged. They are never disabled,
                    // so a later run logs them again.
                    if (item != null && !StringUtil.isBlank(item.getTaskId()) && !StringUtil.isBlank(item.getPath())) {
                        File f = new File(item.getPath());
                        if (f.exists() && item.match(f)) {
                            if (CleanTaskPrefs.isTaskEnabled(this.context, item.getTaskId())) {
                                FileUtil.deleteRecursively(f);
                            }
                        }
                        // disable task to prevent delete task again. whatever the task
                        // was succeed or not
                        CleanTaskPrefs.disableTask(this.context, item.getTaskId());
                    } else {
                        LogUtil.debug("DataCleaner", "ClearConfigItem is null or illegal, do nothing and return.");
                    }
                }
            }
        }
    }

}
