/*
 * Builds the about and licence texts shown in the app from fixed constants and bundled asset
 * files.
 */
package com.galnelix.tvhome;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Version, author and licence texts shown in the app. */
final class ProjectInfo {
    static final String VERSION = "0.11.1";
    static final String AUTHOR = "Mingyue";
    static final String REPOSITORY = "https://code.example/mingyue/MarcoTV";
    static final String FREE_NOTICE = "本软件免费开源。如果你付费购买了本软件，请尽快向购买平台申请退款。";

    static String about() {
        return "版本 " + VERSION + "\n作者 " + AUTHOR +
                "\nCopyright © 2026 Mingyue\n\n" +
                "免费开源软件 · GPL-3.0-only\n" +
                FREE_NOTICE + "\n\n" +
                "开源地址\n" + REPOSITORY +
                "\n\n使用说明、安装说明和各品牌设置入口见项目文档。";
    }

    /**
     * Joins the fixed notice with three asset texts; an unreadable asset is replaced by a
     * repository hint, so the rest of the text still appears.
     */
    static String licenses(Context context) {
        return "Marco TV\nCopyright © 2026 Mingyue\nGPL-3.0-only\n\n" +
                FREE_NOTICE + "\n\n" +
                "本软件按开源协议提供，不提供担保。第三方资源保留各自署名与许可。\n\n" +
                "—— 第三方资源声明 ——\n" + read(context, "licenses/NOTICE") +
                "\n\n—— GNU GPL v3 ——\n" +
                read(context, "licenses/GPL-3.0-only.txt") +
                "\n\n—— Apache License 2.0 ——\n" +
                read(context, "licenses/Material-Icons-Apache-2.0.txt");
    }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8; any IOException returns the
     * repository hint instead, and try-with-resources closes both streams.
     */
    private static String read(Context context, String path) {
        try (InputStream input = context.getAssets().open(path);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        } catch (IOException exception) {
            return "许可全文也可在项目仓库查看：" + REPOSITORY;
        }
    }
}
