/*
 * Stand-in for the NextPVR server, which can't be had here. It is not NextPVR: a plain server on
 * loopback that answers only the calls this client makes (UDP discovery, /service, /control,
 * /activity, /background, /live and /stream), working each answer out from its settings, its
 * media folder and what the client sent. Its screens are plain lists: a main menu (level 1), one
 * screen for each kind of media (level 2), and an overlay while media plays.
 *
 * Media folder: recordings/, videos/, channels/ (live TV), radio/ and music/, each holding media
 * files. A recording whose file changed in the last ten seconds is still recording. While media
 * plays, a click pauses it, Right and Left skip, digits pick an audio track by id, letters A to I
 * a subtitle track by id (A is 1) and N no subtitles; Back or a media stop key stops it.
 * A channel is a live stream: /live?channel_id= answers 200 with no length (no Content-Length or
 * Content-Range), from the query's range=N- start (0 when none) to the end of the channel file,
 * then closes; a skip on it stops five seconds short of that end, its live edge. Recordings
 * (/live?recording_id=) and /stream are files with a length that honour Range.
 *
 * Start: java stubs/nextpvr/NextPvrStandIn.java --media DIR [--address 127.0.0.1] [--port 8866]
 *        [--pin 0000] [--version 70000] [--priority 1] [--setting KEY=VALUE]... [--keycode HASH=CODE]...
 * Every request it takes is printed on standard output.
 */
package nextpvr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class NextPvrStandIn {
    static final int DISCOVERY_PORT = 16891;
    static final String[] KINDS = {"recordings", "videos", "channels", "radio", "music"};
    static final String[] TITLES = {"Recordings", "Videos", "Live TV", "Radio", "Music"};

    public final String address;
    public final int port;
    public final File media;
    public String pin = "0000";
    public int version = 70000;
    public int priority = 1;
    /** values that setting.get answers */
    public final Map<String, String> settings = new HashMap<>();
    /** codes that setting.device.keycode answers for a key hash, before it works one out from the key name */
    public final Map<String, Integer> keycodes = new HashMap<>();
    /** every request line taken, in order */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private boolean donator = false;

    private final Map<String, String> salts = new HashMap<>();
    private final List<String> sessions = new ArrayList<>();
    private final Deque<String> pending = new ArrayDeque<>();
    private final Map<String, Long> resume = new HashMap<>();
    private int level = 1;
    private int kind = 0;
    private int selected = 0;
    private String playing = null;
    private long position = 0;
    private String lastInput = "";
    private List<String> lastRendered = null;
    private ServerSocket server;
    private DatagramSocket discovery;
    private Thread discoveryThread;

    public NextPvrStandIn(String address, int port, File media) {
        this.address = address;
        this.port = port;
        this.media = media;
    }

    /** Only a test's own call makes the login answer say the user is a donator. */
    public void setDonator(boolean donator) {
        this.donator = donator;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), DISCOVERY_PORT));
        thread(this::serveHttp);
        discoveryThread = thread(this::serveDiscovery);
    }

    /** Closes both sockets; the discovery port is free again once its thread has left it. */
    public void stop() throws InterruptedException {
        try {
            server.close();
        } catch (IOException e) {
            // closed already
        }
        discovery.close();
        discoveryThread.join(2000);
    }

    private static Thread thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serveDiscovery() {
        byte[] buffer = new byte[512];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                log("UDP " + message);
                if (message.equals("NextPVR, where you at?")) {
                    byte[] reply = String.format("%s:%d:%s:%d:%d", address, port, md5(pin), version, priority)
                            .getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveHttp() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                thread(() -> answer(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    // A plain HTTP/1.1 exchange, one request a connection: the client sends query values such as
    // {CTRL}M unencoded, which stricter servers refuse.
    private void answer(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // the client sends texts such as media=stop&message=... with their spaces unencoded
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            log(target + (headers.containsKey("range") ? " Range: " + headers.get("range") : ""));
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = parseQuery(question < 0 ? "" : target.substring(question + 1));
            Response response;
            synchronized (this) {
                response = route(path, query, headers);
            }
            response.write(socket.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    static Map<String, String> parseQuery(String text) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            } else if (!pair.isEmpty()) {
                query.put(pair, "");
            }
        }
        return query;
    }

    private Response route(String path, Map<String, String> query, Map<String, String> headers) throws IOException {
        switch (path) {
            case "/service":
                return service(query);
            case "/control":
                return loggedIn(query) ? control(query) : Response.status(403);
            case "/activity":
                if (!loggedIn(query)) {
                    return Response.status(403);
                }
                if (query.containsKey("updates")) {
                    return Response.json(obj("needsRendering", !screenLines().equals(lastRendered)));
                }
                return Response.json(pending.isEmpty() ? screenActivity() : pending.poll());
            case "/background":
                return Response.png(background());
            case "/live":
                if (query.containsKey("recording_id")) {
                    File file = item(0, Integer.parseInt(query.get("recording_id")) - 1);
                    String range = query.containsKey("range") ? "bytes=" + query.get("range") : headers.get("range");
                    return file == null ? Response.status(404) : Response.file(file, range);
                }
                File channel = channel(query.get("channel_id"));
                return channel == null ? Response.status(404) : Response.live(channel, query.getOrDefault("range", "0-"));
            case "/stream":
                File streamed = mediaFile(decode(query.getOrDefault("f", "")));
                return streamed == null ? Response.status(404) : Response.file(streamed, headers.get("range"));
            default:
                return Response.status(404);
        }
    }

    private boolean loggedIn(Map<String, String> query) {
        return sessions.contains(query.get("sid"));
    }

    private Response service(Map<String, String> query) throws IOException {
        String method = query.getOrDefault("method", "");
        String sid = query.get("sid");
        switch (method) {
            case "session.initiate":
                String newSid = UUID.randomUUID().toString().replace("-", "");
                String salt = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                salts.put(newSid, salt);
                return Response.json(obj("sid", newSid, "salt", salt));
            case "session.login":
                String expected = salts.containsKey(sid) ? md5(":" + md5(pin) + ":" + salts.get(sid)) : null;
                if (expected == null || !expected.equalsIgnoreCase(query.get("md5"))) {
                    return Response.json(obj("stat", "Failed"));
                }
                sessions.add(sid);
                return Response.json(donator ? obj("stat", "ok", "sid", sid, "donator", true) : obj("stat", "ok", "sid", sid));
            case "session.valid":
                return Response.json(obj("stat", sessions.contains(sid) ? "ok" : "Failed"));
            case "session.logout":
                sessions.remove(sid);
                return Response.json(obj("stat", "ok"));
            case "setting.list":
                return Response.json(obj("nextPVRVersion", String.valueOf(version), "timeEpoch", System.currentTimeMillis() / 1000));
            case "setting.get":
                return Response.json(obj("value", settings.getOrDefault(query.get("key"), "undefined")));
            case "setting.device.keycode":
                Integer code = keycodes.containsKey(query.get("hash")) ? keycodes.get(query.get("hash")) : keyCode(query.get("default"));
                return Response.json(code == null ? obj("stat", "Failed") : obj("key", code));
            case "channel.list":
                return Response.json(channelList());
            case "channel.stream.start":
                File channel = channel(query.get("channel_id"));
                return Response.json(channel == null || channel.length() == 0 ? obj("stat", "Failed", "msg", "No signal") : obj("stat", "ok"));
            case "channel.stream.stop":
                return Response.json(obj("stat", "ok"));
            case "channel.stream.info":
                File live = playing != null && playing.startsWith("channels/") ? mediaFile(playing) : null;
                if (live == null) {
                    return Response.status(404);
                }
                String xml = String.format("<map><stream_length>%d</stream_length><stream_duration>%d</stream_duration>"
                        + "<live>true</live><complete>false</complete><files><file><filename>%s</filename><offset>0</offset>"
                        + "<start_ms>0</start_ms><end_ms>0</end_ms></file></files></map>", live.length(), tsDurationMs(live), live.getName());
                return new Response(200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
            default:
                return Response.json(obj("stat", "Failed", "msg", "Unknown method " + method));
        }
    }

    /** A key name such as {CTRL}M, {ALT}R, F7, Menu or A as a key code; null where it names none. */
    static Integer keyCode(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.startsWith("{CTRL}") || name.startsWith("{ALT}")) {
            Integer base = keyCode(name.substring(name.indexOf('}') + 1));
            return base == null ? null : base + (name.startsWith("{CTRL}") ? 0x20000 : 0x40000);
        }
        if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) {
            return (int) name.toUpperCase(Locale.ROOT).charAt(0);
        }
        if (name.matches("F([1-9]|1[0-2])")) {
            return 111 + Integer.parseInt(name.substring(1));
        }
        List<String> named = Arrays.asList("Back", "Tab", "Return", "Escape", "Space", "PageUp", "PageDown", "Menu",
                "Left", "Up", "Right", "Down", "Delete");
        int[] codes = {8, 9, 13, 27, 32, 33, 34, 36, 37, 38, 39, 40, 46};
        int index = named.indexOf(name);
        return index < 0 ? null : codes[index];
    }

    private String channelList() {
        List<String> channels = new ArrayList<>();
        for (int kindIndex : new int[]{2, 3}) {
            List<File> files = files(kindIndex);
            for (int i = 0; i < files.size(); i++) {
                String details = kindIndex == 3 ? String.format("http://%s:%d/stream?f=%s", address, port, encode("radio/" + files.get(i).getName())) : "";
                channels.add(obj("channelId", channelId(kindIndex, i), "channelName", files.get(i).getName(),
                        "groups", kindIndex == 3 ? "Internet Radio" : "All Channels", "channelDetails", details));
            }
        }
        return "{\"channels\":[" + String.join(",", channels) + "]}";
    }

    private static int channelId(int kindIndex, int index) {
        return (kindIndex == 3 ? 101 : 1) + index;
    }

    private File channel(String id) {
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        int number = Integer.parseInt(id);
        return number > 100 ? item(3, number - 101) : item(2, number - 1);
    }

    private Response control(Map<String, String> query) throws IOException {
        boolean overlay = true;
        if (query.containsKey("key")) {
            int key = Integer.parseInt(query.get("key"));
            lastInput = "key " + key;
            key(key);
        } else if (query.containsKey("click") || query.containsKey("dblclick")) {
            String button = query.containsKey("click") ? "click" : "dblclick";
            String[] xy = query.get(button).split("x");
            lastInput = button + " " + xy[0] + "% " + xy[1] + "%";
            click(Integer.parseInt(xy[1]));
        } else if (query.containsKey("move")) {
            lastInput = "mouse move";
        } else if (query.containsKey("media")) {
            String value = query.get("media");
            if (value.matches("\\d+")) {
                position = Long.parseLong(value);
                if (playing != null) {
                    resume.put(playing, position);
                }
                overlay = false;
            } else if (value.equals("stop")) {
                lastInput = "media stop" + (query.containsKey("message") ? ": " + decode(query.get("message")) : "");
                playing = null;
            }
        }
        Response response = overlay ? Response.png(screen()) : Response.status(204);
        if (version > 50205 && !pending.isEmpty()) {
            response.headers.put("X-Activity", Base64.getEncoder().encodeToString(pending.poll().getBytes(StandardCharsets.UTF_8)));
        }
        return response;
    }

    private void key(int key) {
        if (playing != null) {
            if (key == 27 || key == 0x20053) {
                pending.add(activity("action", "stop"));
            } else if (key == 39 || key == 37) {
                skip(position + (key == 39 ? 30 : -10));
            } else if (key >= '1' && key <= '9') {
                pending.add(activity("action", "audio", "id", String.valueOf(key - '0')));
            } else if (key == 'N') {
                pending.add(activity("action", "subtitle", "type", "None"));
            } else if (key >= 'A' && key <= 'I') {
                pending.add(activity("action", "subtitle", "type", "Subtitles", "id", String.valueOf(key - 'A' + 1)));
            } else if (playing.startsWith("channels/") && (key == 33 || key == 34 || key == 38 || key == 40)) {
                List<File> channels = files(2);
                int next = (channels.indexOf(mediaFile(playing)) + (key == 33 || key == 38 ? 1 : channels.size() - 1)) % channels.size();
                kind = 2;
                selected = next;
                open();
            }
            return;
        }
        int rows = rows().size();
        if ((key == 38 || key == 40) && rows > 0) {
            selected = (selected + (key == 38 ? rows - 1 : 1)) % rows;
        } else if (key == 33 || key == 34) {
            selected = Math.max(0, Math.min(rows - 1, selected + (key == 33 ? -5 : 5)));
        } else if (key == 13) {
            open();
        } else if ((key == 27 || key == 36) && level == 2) {
            selected = kind;
            level = 1;
            pending.add(screenActivity());
        }
    }

    private void click(int yPercent) {
        if (playing != null) {
            pending.add(activity("action", "pause"));
            return;
        }
        // row k is drawn as the band from 82 + 50k to 130 + 50k
        int y = yPercent * 720 / 100 - 82;
        int row = y / 50;
        if (y >= 0 && y % 50 < 48 && row < rows().size()) {
            selected = row;
            open();
        }
    }

    private void skip(long seconds) {
        seconds = Math.max(0, seconds);
        if (playing.startsWith("channels/")) {
            // a channel's timeshift ends at live: a skip stops five seconds short of it
            seconds = Math.min(seconds, Math.max(0, tsDurationMs(mediaFile(playing)) / 1000 - 5));
        }
        String url = playing.startsWith("channels/") ? "/live?channel_id=" + (files(2).indexOf(mediaFile(playing)) + 1)
                : playing.startsWith("recordings/") ? "/live?recording_id=" + (files(0).indexOf(mediaFile(playing)) + 1)
                : "/stream?f=" + encode(playing);
        List<Object> fields = new ArrayList<>(Arrays.asList("url", url, "skip_to", seconds));
        if (playing.startsWith("videos/")) {
            fields.addAll(Arrays.asList("file", playing));
            addRange(fields, seconds);
        }
        pending.add(activity(fields.toArray()));
    }

    private void addRange(List<Object> fields, long seconds) {
        File file = mediaFile(playing);
        long duration = file.getName().toLowerCase(Locale.ROOT).endsWith(".ts") ? tsDurationMs(file) : 0;
        if (duration > 0) {
            long offset = Math.min(file.length() - 1, file.length() * seconds * 1000 / duration) / 188 * 188;
            fields.addAll(Arrays.asList("range", "bytes=" + offset + "-"));
        }
    }

    private void open() {
        if (level == 1) {
            if (selected == KINDS.length) {
                pending.add(activity("action", "exit"));
                return;
            }
            kind = selected;
            selected = 0;
            level = 2;
            pending.add(screenActivity());
            return;
        }
        List<File> files = files(kind);
        if (kind == 4 && selected == files.size()) {
            List<String> playlist = new ArrayList<>();
            for (File file : files) {
                playlist.add(obj("url", "/stream?f=" + encode("music/" + file.getName())));
            }
            pending.add("{\"screen\":\"" + screenName() + "\",\"playlistType\":\"music\",\"playlist\":[" + String.join(",", playlist) + "]}");
            return;
        }
        if (selected >= files.size()) {
            return;
        }
        File file = files.get(selected);
        // the client plays radio and music on its own, and the screens stay in use meanwhile
        String opened = KINDS[kind] + "/" + file.getName();
        playing = kind < 3 ? opened : null;
        position = 0;
        long resumeAt = resume.getOrDefault(opened, 0L);
        List<Object> fields = new ArrayList<>();
        switch (kind) {
            case 0:
                fields.addAll(Arrays.asList("url", "/live?recording_id=" + (selected + 1), "recording_id", String.valueOf(selected + 1),
                        "recording_status", System.currentTimeMillis() - file.lastModified() < 10000 ? "recording" : "ready"));
                if (resumeAt > 0) {
                    fields.addAll(Arrays.asList("recording_resume", resumeAt));
                }
                break;
            case 1:
                fields.addAll(Arrays.asList("url", "/stream?f=" + encode(opened), "file", opened));
                if (resumeAt > 0) {
                    fields.addAll(Arrays.asList("recording_resume", resumeAt));
                    addRange(fields, resumeAt);
                }
                break;
            case 2:
            case 3:
                fields.addAll(Arrays.asList("url", "/live?channel_id=" + channelId(kind, selected), "channel_id", String.valueOf(channelId(kind, selected))));
                break;
            default:
                fields.addAll(Arrays.asList("url", encode(opened)));
                break;
        }
        pending.add(activity(fields.toArray()));
    }

    private String screenName() {
        return playing != null ? "player-PlayerOSD" : level == 1 ? "Main" : TITLES[kind];
    }

    private String screenActivity() {
        return obj("screen", screenName(), "level", level, "url", "");
    }

    /** An activity: the screen it happens on, then its own fields. */
    private String activity(Object... fields) {
        List<Object> all = new ArrayList<>(Arrays.asList("screen", screenName()));
        all.addAll(Arrays.asList(fields));
        return obj(all.toArray());
    }

    private List<String> rows() {
        if (level == 1) {
            List<String> rows = new ArrayList<>(Arrays.asList(TITLES));
            rows.add("Exit");
            return rows;
        }
        List<String> rows = new ArrayList<>();
        for (File file : files(kind)) {
            rows.add(file.getName());
        }
        if (kind == 4 && !rows.isEmpty()) {
            rows.add("Music playlist");
        }
        return rows;
    }

    private List<String> screenLines() {
        List<String> lines = new ArrayList<>();
        lines.add(playing != null ? "Playing " + playing : level == 1 ? "NextPVR stand-in" : TITLES[kind]);
        if (playing == null) {
            List<String> rows = rows();
            for (int i = 0; i < rows.size(); i++) {
                lines.add((i == selected ? "> " : "  ") + rows.get(i));
            }
        } else {
            lines.add(String.format("Position %d:%02d", position / 60, position % 60));
        }
        lines.add("Last input: " + lastInput);
        return lines;
    }

    private BufferedImage screen() {
        List<String> lines = screenLines();
        lastRendered = lines;
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        boolean overlay = playing != null;
        g.setColor(overlay ? new Color(0, 0, 0, 0) : new Color(0x10, 0x20, 0x40, 0xC0));
        g.fillRect(0, 0, 1280, 720);
        if (overlay) {
            g.setColor(new Color(0, 0, 0, 0xB0));
            g.fillRect(0, 560, 1280, 160);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int y = overlay ? 610 + i * 45 : i == 0 ? 70 : i == lines.size() - 1 ? 690 : 120 + (i - 1) * 50;
            if (line.startsWith("> ")) {
                g.setColor(new Color(0xE0, 0x90, 0x20));
                g.fillRect(40, y - 38, 1200, 48);
            }
            g.setColor(Color.WHITE);
            g.drawString(line, 60, y);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
        }
        g.dispose();
        return image;
    }

    private BufferedImage background() {
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20, 0x40, 0x30));
        g.fillRect(0, 0, 1280, 720);
        g.dispose();
        return image;
    }

    private List<File> files(int kindIndex) {
        File[] files = new File(media, KINDS[kindIndex]).listFiles(File::isFile);
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private File item(int kindIndex, int index) {
        List<File> files = files(kindIndex);
        return index >= 0 && index < files.size() ? files.get(index) : null;
    }

    private File mediaFile(String relative) {
        File file = new File(media, relative);
        try {
            return file.isFile() && file.getCanonicalPath().startsWith(media.getCanonicalPath() + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The span between the first and last presentation time stamps of an MPEG-TS file, in ms. */
    static long tsDurationMs(File file) {
        long first = -1;
        long last = -1;
        byte[] packet = new byte[188];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            while (in.read(packet) == 188) {
                int offset = 4;
                if ((packet[3] & 0x20) != 0) {
                    offset += 1 + (packet[4] & 0xFF);
                }
                if (packet[0] != 0x47 || (packet[1] & 0x40) == 0 || offset + 14 > 188 || packet[offset] != 0
                        || packet[offset + 1] != 0 || packet[offset + 2] != 1 || (packet[offset + 7] & 0x80) == 0) {
                    continue;
                }
                long pts = ((long) (packet[offset + 9] & 0x0E) << 29) | ((packet[offset + 10] & 0xFF) << 22)
                        | ((packet[offset + 11] & 0xFE) << 14) | ((packet[offset + 12] & 0xFF) << 7) | ((packet[offset + 13] & 0xFE) >> 1);
                first = first < 0 ? pts : Math.min(first, pts);
                last = Math.max(last, pts);
            }
        } catch (IOException e) {
            return 0;
        }
        return first < 0 ? 0 : (last - first) / 90;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** A JSON object of names and values: strings are quoted, numbers and booleans are not. */
    static String obj(Object... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            json.append(i == 0 ? "" : ",").append(quote(namesAndValues[i].toString())).append(':')
                    .append(value instanceof String ? quote((String) value) : value);
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private void log(String line) {
        received.add(line);
        System.out.println(line);
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        File file;
        long from;
        long to;
        boolean live;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response status(int status) {
            return new Response(status, "text/plain", new byte[0]);
        }

        static Response json(String json) {
            return new Response(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        static Response png(BufferedImage image) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Response(200, "image/png", out.toByteArray());
        }

        /** The file's bytes, from a range such as bytes=100- or bytes=100-199 where one is given. */
        static Response file(File file, String range) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            String type = name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            boolean ranged = range != null && range.matches("bytes=\\d+-\\d*");
            Response response = new Response(ranged ? 206 : 200, type, null);
            response.file = file;
            response.to = file.length() - 1;
            if (ranged) {
                String[] ends = range.substring(6).split("-");
                response.from = Math.min(Long.parseLong(ends[0]), file.length());
                if (ends.length > 1) {
                    response.to = Math.min(response.to, Long.parseLong(ends[1]));
                }
                response.headers.put("Content-Range", String.format("bytes %d-%d/%d", response.from, response.to, file.length()));
            }
            return response;
        }

        /**
         * A channel's live stream from a start such as 100- in the channel file: its length is
         * unknown, so it goes out with no Content-Length, Content-Range or Range support, and ends
         * when the connection closes.
         */
        static Response live(File file, String start) {
            Response response = file(file, null);
            response.from = start.matches("\\d+-") ? Math.min(Long.parseLong(start.substring(0, start.length() - 1)), file.length()) : 0;
            response.live = true;
            return response;
        }

        void write(OutputStream out) throws IOException {
            long length = file != null ? Math.max(0, to - from + 1) : body.length;
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
            head.append("Content-Type: ").append(type).append("\r\n");
            if (status != 204 && !live) {
                head.append("Content-Length: ").append(length).append("\r\nAccept-Ranges: bytes\r\n");
            }
            head.append("Connection: close\r\n");
            headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (file == null) {
                out.write(body);
            } else {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(from);
                    byte[] buffer = new byte[65536];
                    for (long left = length; left > 0; ) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
            }
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        NextPvrStandIn standIn;
        Map<String, String> settings = new HashMap<>();
        Map<String, Integer> keycodes = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] pair = args[i + 1].split("=", 2);
            if (args[i].equals("--setting")) {
                settings.put(pair[0], pair[1]);
            } else if (args[i].equals("--keycode")) {
                keycodes.put(pair[0], Integer.parseInt(pair[1]));
            } else {
                options.put(args[i], args[i + 1]);
            }
        }
        if (!options.containsKey("--media")) {
            System.err.println("usage: java stubs/nextpvr/NextPvrStandIn.java --media DIR [--address 127.0.0.1] [--port 8866]"
                    + " [--pin 0000] [--version 70000] [--priority 1] [--setting KEY=VALUE]... [--keycode HASH=CODE]...");
            System.exit(2);
        }
        standIn = new NextPvrStandIn(options.getOrDefault("--address", "127.0.0.1"),
                Integer.parseInt(options.getOrDefault("--port", "8866")), new File(options.get("--media")));
        standIn.pin = options.getOrDefault("--pin", standIn.pin);
        standIn.version = Integer.parseInt(options.getOrDefault("--version", String.valueOf(standIn.version)));
        standIn.priority = Integer.parseInt(options.getOrDefault("--priority", String.valueOf(standIn.priority)));
        standIn.settings.putAll(settings);
        standIn.keycodes.putAll(keycodes);
        standIn.start();
        System.out.printf("NextPVR stand-in on %s:%d (discovery on UDP %d), media from %s%n", standIn.address, standIn.port,
                DISCOVERY_PORT, standIn.media);
        Thread.currentThread().join();
    }
}
