package com.alvilin.common.cache2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvilin.common.image.CacheEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiskCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A URL the cache misses is fetched from the server into the cache dir and found again. */
    @Test
    public void missIsDownloadedAndKept() throws Exception {
        final byte[] body = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/poster.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            DiskCache cache = new DiskCache(10, 1024 * 1024);
            cache.setCacheDir(tmp.getRoot().getPath());
            cache.prepare();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";

            CacheEntry<String> entry = cache.refresh(url);

            assertNotNull(entry);
            assertArrayEquals(body, Files.readAllBytes(new File(entry.getValue()).toPath()));
            assertSame(entry, cache.get(url));
        } finally {
            server.stop(0);
        }
    }

    /** Past the file bound the least recently used entry goes, and its file with it. */
    @Test
    public void evictsLeastRecentlyUsedFile() throws Exception {
        DiskCache cache = new DiskCache(2, 1024 * 1024);
        File a = tmp.newFile("a"), b = tmp.newFile("b"), c = tmp.newFile("c");
        cache.put("a", a.getPath());
        cache.put("b", b.getPath());
        cache.get("a");
        cache.put("c", c.getPath());

        assertNull(cache.get("b"));
        assertFalse(b.exists());
        assertNotNull(cache.get("a"));
        assertTrue(a.exists() && c.exists());
    }
}
