// Part of the stand-in for the app's server: uploads, media files, avatars and meetup pictures.
package com.ralrevan.server;

import com.ralrevan.server.Backend.Fail;
import com.ralrevan.server.Backend.Req;
import com.ralrevan.server.Backend.Resp;
import com.ralrevan.server.Backend.Session;
import com.ralrevan.server.Backend.User;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Media {

    /** Stored files by key, served under media/. */
    static final Map<String, byte[]> files = new HashMap<>();
    /** Issued upload policies: policy -> key prefix. */
    static final Map<String, String> policies = new HashMap<>();
    private static final Map<String, byte[]> generated = new HashMap<>();

    static void reset() {
        files.clear();
        policies.clear();
    }

    // ---- Multipart bodies ----

    /** Lenient multipart parsing: text parts go to the parameters, parts with a filename to files. */
    static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!b.find()) {
            return;
        }
        String delimiter = "--" + b.group(1).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf(delimiter, start);
            String part = text.substring(start, next < 0 ? text.length() : next).replaceFirst("^\r?\n", "");
            int headEnd = part.indexOf("\r\n\r\n");
            int gap = 4;
            if (headEnd < 0) {
                headEnd = part.indexOf("\n\n");
                gap = 2;
            }
            if (headEnd >= 0) {
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + gap);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2)
                        : content.endsWith("\n") ? content.substring(0, content.length() - 1) : content;
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (name != null && filename != null) {
                    r.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                    r.fileNames.put(name, filename.substring(filename.lastIndexOf('/') + 1));
                } else if (name != null) {
                    r.p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    /** A Content-Disposition attribute, quoted or not. */
    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\r\\n]*))").matcher(head);
        if (!m.find()) {
            return null;
        }
        return (m.group(1) != null ? m.group(1) : m.group(2)).trim();
    }

    private static String safe(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "-");
        return s.isEmpty() ? "file" : s;
    }

    /** The file's extension by its first bytes, else by its name. */
    private static String extension(byte[] data, String name) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return ".png";
        }
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return ".jpg";
        }
        if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return ".gif";
        }
        if (data.length > 1 && data[0] == 'B' && data[1] == 'M') {
            return ".bmp";
        }
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : safe(name.substring(dot)).toLowerCase();
    }

    private static String type(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) {
            return "image/png";
        }
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (k.endsWith(".gif")) {
            return "image/gif";
        }
        if (k.endsWith(".bmp")) {
            return "image/bmp";
        }
        if (k.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (k.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    // ---- Upload policy and S3-style upload target ----

    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    /** A policy for one upload target form; the key keeps the file's own name (${filename}). */
    static Object uploadForm(Req r) {
        Backend.requireUser(r);
        String prefix = "u" + r.user.id + "-" + Backend.token(6) + "-";
        String policy = Backend.token(16);
        policies.put(policy, prefix);
        String date = AMZ_DATE.format(ZonedDateTime.now(ZoneOffset.UTC));
        return Json.obj("url", r.root() + "upload", "key", prefix + "${filename}", "acl", "public-read",
                "success_action_status", "201", "policy", policy, "algorithm", "AWS4-HMAC-SHA256",
                "credential", "standin/" + date.substring(0, 8) + "/media/s3/aws4_request", "date", date,
                "expires", "3600", "signature", Backend.token(32), "hash", Backend.token(8), "rand", Backend.token(4));
    }

    /** Stores the file under the policy's key and answers S3's PostResponse with its Location. */
    static Resp uploadTarget(Req r) {
        synchronized (Backend.LOCK) {
            String prefix = policies.get(r.p.containsKey("Policy") ? r.p("Policy") : r.p("policy"));
            String key = r.p("key");
            byte[] data = r.files.get("file");
            if (prefix == null || !key.startsWith(prefix)) {
                return xml(403, "<Error><Code>AccessDenied</Code><Message>Invalid policy</Message></Error>");
            }
            if (data == null) {
                return xml(400, "<Error><Code>InvalidArgument</Code><Message>No file</Message></Error>");
            }
            key = prefix + safe(key.substring(prefix.length()).replace("${filename}", safe(r.fileNames.get("file"))));
            files.put(key, data);
            return xml(201, "<PostResponse><Location>" + r.root() + "media/" + key + "</Location><Bucket>media</Bucket><Key>"
                    + key + "</Key></PostResponse>");
        }
    }

    private static Resp xml(int status, String body) {
        return new Resp(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    static Resp serve(String key) {
        byte[] data = files.get(key);
        if (data == null) {
            throw new Fail(404, "No such file");
        }
        return new Resp(200, type(key), data);
    }

    // ---- Profile and meetup pictures (multipart, boundary *****) ----

    /** Adds the picture to the user's images; setPrimary makes it the avatar. */
    static Object setProfilePicture(Req r) {
        byte[] data = r.files.get("file");
        if (data == null) {
            throw new Fail(400, "No file");
        }
        String key = "p" + r.user.id + "-" + Backend.token(6) + extension(data, r.fileNames.get("file"));
        files.put(key, data);
        r.user.images.add(key);
        if (!"0".equals(r.p("setPrimary"))) {
            r.user.avatarKey = key;
        }
        return Json.obj("image", r.avatar(r.user.username), "url", r.root() + "media/" + key);
    }

    /** Sent with only the IMEI header: the organizer must be signed in on that device. */
    static Object setMeetupPicture(Req r) {
        Meetups.Meetup m = Meetups.meetups.get(r.i("id", -1));
        if (m == null) {
            throw new Fail(404, "No such meetup");
        }
        boolean allowed = r.user != null && r.user.id == m.organizer;
        for (Session s : Backend.sessions.values()) {
            allowed |= s.userId == m.organizer && !r.imei.isEmpty() && r.imei.equals(s.device);
        }
        if (!allowed) {
            throw new Fail(403, "Only the organizer can set the picture");
        }
        byte[] data = r.files.get("file");
        if (data == null) {
            throw new Fail(400, "No file");
        }
        String key = "m" + m.id + "-" + Backend.token(6) + extension(data, r.fileNames.get("file"));
        files.put(key, data);
        m.images.add(key);
        return Json.obj("image", "meetup-image/" + m.id, "url", r.root() + "media/" + key);
    }

    /** image/<username>: the uploaded avatar, else a generated picture. */
    static Resp avatar(String username) {
        User u = Backend.userByName(username);
        if (u != null && u.avatarKey != null) {
            return serve(u.avatarKey);
        }
        return new Resp(200, "image/png", generated.computeIfAbsent(username.toLowerCase(), Media::png));
    }

    /** meetup-image/<id>: the latest picture, else a generated one. */
    static Resp meetupImage(String id) {
        Meetups.Meetup m;
        try {
            m = Meetups.meetups.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            m = null;
        }
        if (m == null) {
            throw new Fail(404, "No such meetup");
        }
        if (!m.images.isEmpty()) {
            return serve(m.images.get(m.images.size() - 1));
        }
        return new Resp(200, "image/png", generated.computeIfAbsent("meetup " + m.slug, Media::png));
    }

    /** A 64x64 PNG: a colour taken from the seed with a lighter square in the middle. */
    static byte[] png(String seed) {
        int h = seed.hashCode();
        int[] rgb = {64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)};
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 64; y++) {
                    z.write(0);
                    for (int x = 0; x < 64; x++) {
                        boolean inner = x >= 20 && x < 44 && y >= 20 && y < 44;
                        for (int c : rgb) {
                            z.write(inner ? (c + 255) / 2 : c);
                        }
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(64);
            hd.writeInt(64);
            hd.write(new byte[] {8, 2, 0, 0, 0});
            chunk(d, "IHDR", header.toByteArray());
            chunk(d, "IDAT", pixels.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
