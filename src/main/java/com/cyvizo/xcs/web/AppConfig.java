/*
 * Configures the embedded web server to serve files from the app's main storage path and sets
 * multipart upload limits; upload data beyond the in-memory threshold spills to a temp folder
 * under the cache directory.
 */
package com.cyvizo.xcs.web;

import android.content.Context;

import com.cyvizo.xcs.util.ExtResHelper;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.StorageWebsite;

import java.io.File;

public class AppConfig implements WebConfig {
    @Override
    public void onConfig(Context context, Delegate delegate) {
        String mainPath = ExtResHelper.INSTANCE.getAppMainPath(context);
        delegate.addWebsite(new StorageWebsite(mainPath));
        // Limits are in bytes: 41,943,040 (40 MiB) for all files, 10,485,760 (10 MiB) per file,
        // and 20,480 (20 KiB) kept in memory.
        Multipart multipart = Multipart.newBuilder()
                .allFileMaxSize(1024 * 1024 * 40) // 设置所有文件上传的最大值为40M。
                .fileMaxSize(1024 * 1024 * 10) // 设置单个文件上传的最大值为10M。
                .maxInMemorySize(1024 * 20) // 设置最多可以在内存中存储的数据为20K。
                .uploadTempDir(new File(context.getCacheDir(), "_server_upload_cache_")) // 在内存中存不下的时候就会存入这里。
                .build();
        delegate.setMultipart(multipart);
    }
}
