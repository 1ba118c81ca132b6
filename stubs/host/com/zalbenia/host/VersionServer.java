// Replacement for the version server (stubs/): listens on this machine at the port of version_info_url,
// answers a POST ch=<channel> with <channel>.json from its folder (an unknown channel gets an empty body),
// and serves that folder's files, such as the game-code zip.
package com.zalbenia.host;

import android.content.Context;

import com.mzlb.yj.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VersionServer {
    public final File folder;
    // where the folder's files are served
    public final String url;
    private final File channelInfo;
    private final HttpServer server;

    public VersionServer(Context app) throws IOException {
        folder = Files.createTempDirectory("version-server").toFile();
        channelInfo = new File(folder, app.getString(R.string.channel) + ".json");
        int port = URI.create(app.getString(R.string.version_info_url)).getPort();
        url = "http://127.0.0.1:" + port + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean post = exchange.getRequestMethod().equals("POST");
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (post) {
                    String channel = "";
                    for (String param : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                        if (param.startsWith("ch=")) {
                            channel = URLDecoder.decode(param.substring(3), "UTF-8");
                        }
                    }
                    file = new File(folder, channel + ".json");
                }
                byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(post || file.isFile() ? 200 : 404, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    // sample data: game.zip, made from a few small files, and the app channel's version info that points at it
    public static VersionServer sample(Context app) throws IOException {
        VersionServer server = new VersionServer(app);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.folder, "game.zip")));
        zip.putNextEntry(new ZipEntry("main.min.js"));
        zip.write("egret.runEgret();\n".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("resource/default.res.json"));
        zip.write("{\"groups\":[],\"resources\":[]}\n".getBytes("UTF-8"));
        zip.close();
        server.versionInfo("1.0", server.url + "game.zip");
        return server;
    }

    // the app channel's version info; apkVersionName null leaves the channel out
    public void versionInfo(String apkVersionName, String codeUrl) throws IOException {
        channelInfo.delete();
        if (apkVersionName != null) {
            OutputStream out = new FileOutputStream(channelInfo);
            out.write(("{\"apkVersionName\":\"" + apkVersionName + "\",\"apkUpdateUrl\":\"" + url + "update.apk\","
                    + "\"apkUpdateDesc\":\"新版本\",\"codeUrl\":\"" + codeUrl + "\",\"updateUrl\":\"" + url + "update/\"}").getBytes("UTF-8"));
            out.close();
        }
    }

    public void stop() {
        server.stop(0);
    }
}
