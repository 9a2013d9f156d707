package com.alvilin.a.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.a.queue.BoundedBlockingQueue;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.http.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A list sent with an ETag is fetched once; asked again with that ETag, it is not modified. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpConnectManagerTest {
    private HttpServer server;
    private final BlockingQueue<HttpResponse2> results = new ArrayBlockingQueue<HttpResponse2>(2);

    @Before
    public void startServer() throws Exception {
        Launcher.appContext = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/channels", exchange -> {
            if ("v1".equals(exchange.getRequestHeaders().getFirst("ETag"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = "[{\"num\":1}]".getBytes("UTF-8");
                exchange.getResponseHeaders().add("ETag", "v1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest2 submit(String etag) throws Exception {
        HttpRequest2 request = new HttpRequest2();
        request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/channels");
        request.setTaskName(1);
        if (etag != null) {
            request.addExtraParam(new BasicNameValuePair("ETag", etag));
        }
        request.setCallback((r, taskName, response) -> results.add(response));
        HttpConnectManager.getInstance().submit(request);
        return request;
    }

    @Test
    public void etagGivesNotModified() throws Exception {
        HttpRequest2 first = submit(null);
        HttpResponse2 response = results.poll(10, TimeUnit.SECONDS);
        assertEquals(1, response.getCode());
        assertEquals("[{\"num\":1}]", response.getData());
        assertEquals("v1", first.getEtag());

        submit(first.getEtag());
        response = results.poll(10, TimeUnit.SECONDS);
        assertEquals(4, response.getCode());
        assertNull(response.getData());
    }

    /** A cached request that fails once its cached answer expired does not cache the error text. */
    @Test
    public void failedRequestIsNotCached() throws Exception {
        DiskCache.init(RuntimeEnvironment.getApplication().getCacheDir());
        AtomicBoolean down = new AtomicBoolean();
        server.createContext("/api/programs", exchange -> {
            if (!down.get()) {
                byte[] body = "[{\"num\":2}]".getBytes("UTF-8");
                exchange.getResponseHeaders().add("Cache-Control", "max-age=1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        HttpRequest2 request = new HttpRequest2();
        request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/programs");
        request.enableCache();
        request.setCallback((r, taskName, response) -> results.add(response));
        HttpConnectManager.getInstance().submit(request);
        assertEquals(1, results.poll(10, TimeUnit.SECONDS).getCode());

        Thread.sleep(1100);
        down.set(true);
        HttpConnectManager.getInstance().submit(request);
        assertEquals(0, results.poll(10, TimeUnit.SECONDS).getCode());

        down.set(false);
        HttpConnectManager.getInstance().submit(request);
        assertEquals("[{\"num\":2}]", results.poll(10, TimeUnit.SECONDS).getData());
    }

    /** Requests taken out of the executor's waiting queue no longer count in its size. */
    @Test
    public void removedAndClearedTasksLeaveTheQueueSize() {
        BlockingQueue<Runnable> queue = new BoundedBlockingQueue<Runnable>();
        Runnable task = () -> { };
        queue.add(task);
        queue.add(() -> { });
        queue.remove(task);
        assertEquals(1, queue.size());
        queue.clear();
        assertEquals(0, queue.size());

        // drainTo tells how many it moved, up to its bound, into a list that holds others already
        List<Runnable> drained = new ArrayList<Runnable>(Arrays.asList(task));
        for (int i = 0; i < 3; i++) {
            queue.add(() -> { });
        }
        assertEquals(2, queue.drainTo(drained, 2));
        assertEquals(1, queue.drainTo(drained));
        assertEquals(4, drained.size());

        // a walk over the waiting tasks, as the pool's purge takes, outlasts a take meanwhile
        queue.add(task);
        queue.add(() -> { });
        Iterator<Runnable> waiting = queue.iterator();
        assertEquals(task, waiting.next());
        queue.poll();
        waiting.remove();
        assertEquals(0, queue.size());
    }

    /** A server domain set with https keeps it, so the token and device data go encrypted. */
    @Test
    public void anHttpsDomainKeepsItsScheme() {
        String domain = HttpSettings.gvodDomain;
        try {
            HttpSettings.gvodDomain = "https://gvod.video.example";
            assertEquals("https://gvod.video.example/api", HttpUtil.getApiUrl());
            assertEquals("https://gvod.video.example/metro/layout", HttpBaseApi.buildUrl("layout"));
        } finally {
            HttpSettings.gvodDomain = domain;
        }
    }
}
