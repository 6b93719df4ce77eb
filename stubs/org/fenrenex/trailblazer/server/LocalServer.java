package org.fenrenex.trailblazer.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.io.IOUtil;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.debug.Report;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.image.Image;
import org.fenrenex.trailblazer.image.ImageStore;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionSizeComparator;
import org.fenrenex.trailblazer.region.RegionStore;
import org.fenrenex.trailblazer.region.RegionVersion;
import org.fenrenex.trailblazer.region.SpatialRegionStore;
import org.fenrenex.trailblazer.region.SpatialRegionStoreJdbc;
import org.fenrenex.trailblazer.share.ShareData;
import org.fenrenex.trailblazer.spatialindex.Rectangle;
import org.sqlite.SQLiteDataSource;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's servers, which can't be had here: one small HTTPS server on localhost that
 * answers their paths from its own data (regions.json beside this file, a made-up region set with
 * POIs and two POI images, turned into SQLite files by the project's RegionStore and ImageStore at
 * start), built on the project's server-side classes. start() points the app's server settings
 * (the system properties trailblazer.&lt;host&gt;) at it.
 */
public class LocalServer {

    private static final G4ALogger LOG = G4ALogger.getLogger(LocalServer.class, LogLevel.INFO);

    private static LocalServer instance;

    private HttpsServer server;

    private final RegionSet data;

    private final SpatialRegionStore regions;

    private final ImageStore images;

    private final G4ADatabase<Report> reports;

    private LocalServer(File dataDir) throws IOException, G4ADatabaseException {
        try (InputStreamReader in = new InputStreamReader(LocalServer.class.getResourceAsStream("regions.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, RegionSet.class);
        }
        String regionFile = new File(dataDir, "regions.db").getPath();
        images = new ImageStore(new File(dataDir, "images.db").getPath());
        RegionStore regionStore = new RegionStore(regionFile);
        // the world goes first: the spatial store takes row 1 for the world
        for (RegionSet.RegionEntry entry : data.regions) {
            regionStore.save(entry.toRegion(this));
        }
        regions = new SpatialRegionStoreJdbc(regionFile, 100);
        reports = factory(new File(dataDir, "reports.db")).getDatabase(Report.class);
        serve(0);
    }

    /** Serves on the port (0: a free one). */
    private void serve(int port) throws IOException {
        server = LocalHttps.createServer(port);
        server.createContext("/regions", this::regions);
        server.createContext("/report", this::report);
        server.createContext("/app/version", this::version);
        server.createContext("/image", this::image);
        server.createContext("/app/image", this::image);
        server.createContext("/share/map/", this::shareMap);
        server.start();
    }

    private static JdbcDatabaseFactory factory(File file) throws G4ADatabaseException {
        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl("jdbc:sqlite:" + file);
        return new JdbcDatabaseFactory(new SQLiteDialect(), dataSource);
    }

    /**
     * Starts the server once per JVM, with its data in a new temporary folder, and sets the server
     * settings to it; returns its base URL.
     */
    public static synchronized String start() throws IOException {
        if (instance == null) {
            try {
                instance = new LocalServer(Files.createTempDirectory("local-server").toFile());
            } catch (G4ADatabaseException e) {
                throw new IOException(e);
            }
            for (String host : new String[] { "reports", "regions", "updates", "maps", "poi-images" }) {
                System.setProperty("trailblazer." + host, instance.getUrl());
            }
            LOG.info("serving at %s", instance.getUrl());
        }
        return instance.getUrl();
    }

    /** Takes the server off the network, as a lost connection does, or puts it back on its port. */
    public static synchronized void setReachable(boolean reachable) throws IOException {
        int port = instance.server.getAddress().getPort();
        instance.server.stop(0);
        if (reachable) {
            instance.serve(port);
        }
    }

    /** Publishes a newer app version, or none (null: the version path answers an empty body). */
    public static synchronized void setAppVersion(String version) {
        instance.data.appVersion = version;
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** The stored report with this id, or null. */
    public static Report getReport(int id) throws G4ADatabaseException {
        return instance.reports.load(id);
    }

    /** A region of the data set, as the server stores it. */
    public static Region getRegion(EntityId id) throws G4ADatabaseException {
        return instance.regions.load(id);
    }

    void saveImage(EntityId id, String resource) throws IOException, G4ADatabaseException {
        try (InputStream in = LocalServer.class.getResourceAsStream(resource)) {
            byte[] bytes = IOUtil.readFully(in);
            java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            images.save(new Image(id, "image/png", picture.getWidth(), picture.getHeight(), bytes));
        }
    }

    /**
     * POST /regions: mode 1 the smallest region at a point, 2 a region by id, 3 the regions that
     * overlap a box. Regions the client holds in the version it names (c=) are answered as
     * versions only.
     */
    private void regions(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> form = parseForm(new String(IOUtil.readFully(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (Integer.parseInt(first(form, "v")) < data.minAppVersionCode) {
                send(exchange, 505, new byte[0], "text/plain");
                return;
            }
            List<Region> found = new ArrayList<>();
            switch (Integer.parseInt(first(form, "m"))) {
            case 1:
                long point = Long.parseLong(first(form, "l"));
                found.addAll(regions.findSurroundingRegions(Coordinates.extractX(point), Coordinates.extractY(point)));
                found.sort(new RegionSizeComparator(true));
                found = found.isEmpty() ? found : found.subList(0, 1);
                break;
            case 2:
                Region region = regions.load(EntityId.parse(first(form, "id")));
                if (region != null) {
                    found.add(region);
                }
                break;
            case 3:
                String[] box = first(form, "r").split(",");
                int x = Integer.parseInt(box[0]);
                int y = Integer.parseInt(box[1]);
                Rectangle rectangle = new Rectangle(x, y, x + Integer.parseInt(box[2]), y + Integer.parseInt(box[3]));
                found.addAll(regions.findOverlappingRegions(rectangle, SpatialRegionStore.getMinResolution(rectangle)));
                break;
            default:
                send(exchange, 400, new byte[0], "text/plain");
                return;
            }
            List<Region> changed = new ArrayList<>();
            List<RegionVersion> current = new ArrayList<>();
            List<String> cached = form.getOrDefault("c", Collections.emptyList());
            for (Region region : found) {
                RegionVersion version = new RegionVersion(region);
                if (cached.contains(version.toString())) {
                    current.add(version);
                } else {
                    changed.add(region);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(changed.size());
            for (Region region : changed) {
                region.write(out);
            }
            out.writeByte(current.size());
            for (RegionVersion version : current) {
                version.write(out);
            }
            out.flush();
            send(exchange, 200, bytes.toByteArray(), "application/octet-stream");
        } catch (G4ADatabaseException | RuntimeException e) {
            LOG.warn("regions request failed", e);
            send(exchange, 400, new byte[0], "text/plain");
        }
    }

    /** POST /report: stores the report and answers its new id. */
    private void report(HttpExchange exchange) throws IOException {
        try {
            Report report = new Report();
            report.read(new DataInputStream(exchange.getRequestBody()));
            report.setReceivedAt(System.currentTimeMillis());
            reports.save(report);
            send(exchange, 200, (report.getId() + "\n").getBytes(StandardCharsets.UTF_8), "text/plain");
        } catch (IOException | G4ADatabaseException | RuntimeException e) {
            LOG.warn("report failed", e);
            send(exchange, 400, new byte[0], "text/plain");
        }
    }

    /** GET /app/version: the newest version of the app. */
    private void version(HttpExchange exchange) throws IOException {
        String body = data.appVersion == null ? "" : data.appVersion + "\n";
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /** GET /image?id= and /app/image?id=: the POI's image, 404 when it has none. */
    private void image(HttpExchange exchange) throws IOException {
        try {
            String id = first(parseForm(exchange.getRequestURI().getRawQuery()), "id");
            Image image = images.loadImage(EntityId.parse(id));
            if (image == null) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                send(exchange, 200, image.getImage(), image.getMimeType());
            }
        } catch (G4ADatabaseException | RuntimeException e) {
            LOG.warn("image request failed", e);
            send(exchange, 400, new byte[0], "text/plain");
        }
    }

    /**
     * GET /share/map/&lt;type&gt;&lt;id&gt;?d=&amp;s=: the region's map as the share data tells, an
     * s-pixel PNG.
     */
    private void shareMap(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Region region = regions.load(new EntityId(Long.parseLong(name.substring(1)), name.charAt(0) - '0'));
            if (region == null) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
            ShareData shareData = new ShareData(region);
            shareData.decode(first(query, "d"));
            send(exchange, 200, ShareMap.draw(region, shareData, Integer.parseInt(first(query, "s"))), "image/png");
        } catch (IOException | G4ADatabaseException | RuntimeException e) {
            LOG.warn("share map request failed", e);
            send(exchange, 400, new byte[0], "text/plain");
        }
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        if (values == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return values.get(0);
    }

    private static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> form = new java.util.HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                form.computeIfAbsent(pair.substring(0, split), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
