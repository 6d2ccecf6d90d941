#!/usr/bin/env python3
"""Stand-in server for tests and local runs (never used by the shipped app).

Stands in for the three web services the app calls, under path prefixes:
  /anilibria  AniLibria API v1 (anilibria.url = http://127.0.0.1:N/anilibria), poster images, HLS streams
  /shikimori  Shikimori JSON API (/api/animes/{id}), the reviews HTML page, poster images
  /kodik      Kodik search API (/search)
Data comes from anilibria.json, shikimori.json and kodik.json next to this file. Images are generated
solid-colour PNGs, streams a generated ~2 s silent HLS (one MPEG-TS segment).
POST (or GET) /control/fail?prefix=/anilibria/api/v1/anime/schedule&on=1 makes every path starting with
that prefix answer HTTP 500 until the same call with on=0. GET /control/requests lists the paths asked for
since the last POST /control/reset, which also ends every failure and delay.
/control/delay?prefix=/kodik&ms=1500 holds each answer under that prefix back that long (ms=0 ends it).
Usage: python3 stubs/server.py [port]   (port 0 or none = a free port); prints "PORT <n>" once listening.
"""
import html, json, math, os, struct, sys, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
load = lambda name: json.load(open(os.path.join(HERE, name), encoding="utf-8"))
AL, SH, KO = load("anilibria.json"), load("shikimori.json"), load("kodik.json")
GENRES = {g["id"]: g for g in AL["genres"]}
RELS = AL["releases"]
BY_ID = {r["id"]: r for r in RELS}
DAYS = ["Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"]
SEASONS = [("winter", "Зима"), ("spring", "Весна"), ("summer", "Лето"), ("autumn", "Осень")]
FAIL = set()
DELAY = {}
SEEN = []


def alias(r):
    return "".join(c if c.isalnum() else "-" for c in r["en"].lower())


def release(r, host=None):
    """A release in API v1 shape; with host (detail) it carries episodes[] with absolute HLS links."""
    rid, day = r["id"], r.get("day", r["id"] % 7 + 1)
    img = "/storage/releases/posters/%d/" % rid
    o = {"id": rid, "type": {"value": "TV"}, "year": r["year"], "alias": alias(r),
         "name": {"main": r["main"], "english": r["en"], "alternative": None},
         "season": dict(zip(("value", "description"), SEASONS[rid % 4])),
         "poster": {"src": img + "src.png", "preview": img + "preview.png", "optimized": {"src": img + "optimized.png"}},
         "is_ongoing": r.get("ongoing", False), "age_rating": {"value": "R" + r.get("age", "16+"), "label": r.get("age", "16+")},
         "publish_day": {"value": day, "description": DAYS[day - 1]},
         "description": "Описание тайтла «%s»." % r["main"],
         "episodes_total": r.get("total", r.get("eps", 2)), "average_duration_of_episode": 24,
         "genres": [GENRES[g] for g in r["g"]],
         "members": [{"nickname": "Anzen", "role": {"value": "voicing"}}, {"nickname": "Hekomi", "role": {"value": "voicing"}},
                     {"nickname": "Sekai", "role": {"value": "timing"}}]}
    if "shiki" in r:
        o["shikimori"] = {"id": r["shiki"], "rating": r["rating"]}
    else:
        o["rating"] = {"average": r["rating"]}
    if host:
        qs = r.get("hls", "1080 720 480").split()
        eps = []
        for n in range(r.get("eps", 2), 0, -1):  # served newest first: the client sorts
            base = "http://%s/anilibria/hls/%s/%d/" % (host, "missing" if n == r.get("broken") else rid, n)
            eps.append(dict({"ordinal": n, "name": "Серия %d" % n, "duration": 1420},
                            **{"hls_" + q: (base + q + ".m3u8" if q in qs else None) for q in ("480", "720", "1080")}))
        o["episodes"] = eps
    return o


def schedule():
    now = time.time()
    out = []
    for s in AL["schedule"]:
        r = BY_ID[s["id"]]
        ongoing, n = r.get("ongoing", False), r.get("eps", 2)
        at = datetime.fromtimestamp(now - s["ago_h"] * 3600, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S+00:00")
        e = {"release": release(r), "published_release_episode": {"ordinal": n, "published_at": at},
             "full_season_is_released": not ongoing}
        if s.get("next", True):
            e["next_release_episode_number"] = n + 1 if ongoing else None
        out.append(e)
    return out


def matches(r, q):
    q = q.lower()
    return q in r["main"].lower() or q in r["en"].lower()


def catalog(a):
    sort = a.get("f[sorting]", "FRESH_AT_DESC")
    items = list(RELS)
    if "f[genres][0]" in a:
        items = [r for r in items if int(a["f[genres][0]"]) in r["g"]]
    if a.get("f[search]"):
        items = [r for r in items if matches(r, a["f[search]"])]
    if sort == "RATING_DESC":
        items.sort(key=lambda r: -r["rating"])
    elif sort == "YEAR_DESC":
        items.sort(key=lambda r: -r["year"])
    page, limit = int(a.get("page", 1)), int(a.get("limit", 24))
    pages = max(1, math.ceil(len(items) / limit))
    return {"data": [release(r) for r in items[(page - 1) * limit:page * limit]],
            "meta": {"pagination": {"total": len(items), "count": len(items[(page - 1) * limit:page * limit]),
                                    "per_page": limit, "current_page": page, "total_pages": pages}}}


def recommended(a):
    limit = int(a.get("limit", 12))
    if "release_id" not in a:
        return [release(r) for r in sorted(RELS, key=lambda r: -r["rating"])[:limit]]
    me = BY_ID.get(int(a["release_id"]), {"id": 0, "g": []})
    shared = lambda r: len(set(r["g"]) & set(me["g"]))
    near = [r for r in RELS if r["id"] != me["id"] and shared(r)]
    return [release(r) for r in sorted(near, key=lambda r: -shared(r))[:limit]]


def anilibria(p, a, host):
    api = "/api/v1/anime/releases/"
    if p == api + "latest":
        page, limit = int(a.get("page", 1)), int(a.get("limit", 12))
        return [release(r) for r in RELS[(page - 1) * limit:page * limit]]
    if p == api + "recommended":
        return recommended(a)
    if p == api + "list":
        return {"data": [release(BY_ID[int(i)]) for i in a.get("ids[]", []) if int(i) in BY_ID]}
    if p.startswith(api):
        key = p[len(api):]
        r = next((r for r in RELS if str(r["id"]) == key or alias(r) == key), None)
        return release(r, host) if r else None
    if p == "/api/v1/app/search/releases":
        return [release(r) for r in RELS if matches(r, a.get("query", ""))][:int(a.get("limit", 30))]
    if p == "/api/v1/anime/catalog/releases":
        return catalog(a)
    if p == "/api/v1/anime/genres":
        return AL["genres"]
    if p == "/api/v1/anime/schedule/week":
        return schedule()
    return None


def review_html(r):
    name = html.escape(r["author"])
    who = ('<a class="author-link" href="/u"><img src="/a.png" alt="%s"></a>' % name if r.get("img")
           else '<a class="name" href="/u">%s</a>' % name)
    return ('<article class="b-review-topic">%s<div class="stars score score-%d"></div><div class="opinion %s">'
            '</div><time datetime="%s">.</time><div class="body" itemprop="text">%s</div></article>'
            % (who, r["score"], r["opinion"], r["date"], r["body"]))


def shikimori(p):
    parts = p.strip("/").split("/")
    if len(parts) == 3 and parts[:2] == ["api", "animes"] and parts[2] in SH["animes"]:
        s = SH["animes"][parts[2]]
        return {"id": int(parts[2]), "score": s["score"], "kind": s["kind"], "studios": [{"name": n} for n in s["studios"]],
                "rates_scores_stats": [{"name": int(k), "value": v} for k, v in s["rates"].items()]}
    if len(parts) == 3 and parts[0] == "animes" and parts[2] == "reviews" and parts[1] in SH["animes"]:
        arts = "".join(review_html(r) for r in SH["reviews"].get(parts[1], []))
        # The last article has no body marker: the client skips it.
        return "<html><body>%s<article><a class=\"name\" href=\"/u\">bot</a></article></body></html>" % arts
    return None


def kodik(p, a):
    if p != "/search":
        return None
    sid, title = a.get("shikimori_id"), a.get("title", "").lower()
    res = [r for r in KO["results"]
           if (r["shikimori_id"] == sid if sid else title and (title in r["title"].lower() or title in r["title_orig"].lower()))]
    return {"time": "1ms", "total": len(res), "results": res}


def png(seed):
    """A 12x18 solid-colour PNG; the colour comes from the path."""
    rgb = zlib.crc32(seed.encode()).to_bytes(4, "big")[:3]
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + rgb * 12 for _ in range(18))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 12, 18, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def ts_segment():
    """About 2 s of silent MPEG-1 Layer III audio in MPEG-TS (PAT, PMT, audio PES)."""
    cc = {}

    def crc(data):
        c = 0xFFFFFFFF
        for b in data:
            c ^= b << 24
            for _ in range(8):
                c = ((c << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if c & 0x80000000 else (c << 1) & 0xFFFFFFFF
        return c

    def packets(pid, payload):
        out, first = b"", True
        while payload:
            chunk, payload = payload[:184], payload[184:]
            c = cc.get(pid, 0); cc[pid] = (c + 1) & 15
            b1 = (0x40 if first else 0) | (pid >> 8)
            if len(chunk) < 184:  # pad with an adaptation field
                af = bytes([0]) if len(chunk) == 183 else bytes([183 - len(chunk), 0]) + b"\xff" * (182 - len(chunk))
                out += bytes([0x47, b1, pid & 255, 0x30 | c]) + af + chunk
            else:
                out += bytes([0x47, b1, pid & 255, 0x10 | c]) + chunk
            first = False
        return out

    def section(tid, body):
        sec = bytes([tid]) + struct.pack(">HH", 0xB000 | (len(body) + 9), 1) + bytes([0xC1, 0, 0]) + body
        sec += struct.pack(">I", crc(sec))
        return b"\0" + sec + b"\xff" * (183 - len(sec))

    pmt_pid, a_pid = 0x1000, 0x100
    ts = packets(0, section(0, struct.pack(">HH", 1, 0xE000 | pmt_pid)))
    ts += packets(pmt_pid, section(2, struct.pack(">HH", 0xE000 | a_pid, 0xF000) + bytes([3])
                                   + struct.pack(">HH", 0xE000 | a_pid, 0xF000)))
    frame, pts = b"\xff\xfb\x90\x00" + b"\0" * 413, 126000  # 128 kb/s 44.1 kHz, all-zero = silence
    for i in range(0, 77, 8):
        n = min(8, 77 - i)
        p = bytes([0x21 | ((pts >> 29) & 14), (pts >> 22) & 255, 1 | ((pts >> 14) & 254), (pts >> 7) & 255, 1 | ((pts << 1) & 254)])
        ts += packets(a_pid, b"\0\0\1\xc0" + struct.pack(">H", len(frame) * n + 8) + bytes([0x80, 0x80, 5]) + p + frame * n)
        pts += n * 1152 * 90000 // 44100
    return ts


SEGMENT = ts_segment()
PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n"


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype):
        body = body if isinstance(body, bytes) else body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        p, a = url.path, {k: (v if k.endswith("[]") else v[0]) for k, v in parse_qs(url.query).items()}
        if p == "/control/fail":
            (FAIL.add if a.get("on") == "1" else FAIL.discard)(a.get("prefix", ""))
            return self.send(200, "ok", "text/plain")
        if p == "/control/delay":
            DELAY[a.get("prefix", "")] = int(a.get("ms", "0")) / 1000
            return self.send(200, "ok", "text/plain")
        if p == "/control/reset":
            FAIL.clear(), SEEN.clear(), DELAY.clear()
            return self.send(200, "ok", "text/plain")
        if p == "/control/requests":
            return self.send(200, "\n".join(SEEN), "text/plain")
        SEEN.append(self.path)
        time.sleep(max([d for f, d in DELAY.items() if p.startswith(f)], default=0))
        if any(p.startswith(f) for f in FAIL):
            return self.send(500, '{"error":"stub failure"}', "application/json")
        host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port
        if p.startswith("/anilibria/hls/") and "/missing/" not in p:
            if p.endswith(".m3u8"):
                return self.send(200, PLAYLIST, "application/vnd.apple.mpegurl")
            if p.endswith(".ts"):
                return self.send(200, SEGMENT, "video/mp2t")
        if p.startswith(("/anilibria/storage/", "/shikimori/system/")):
            return self.send(200, png(p), "image/png")
        body = None
        if p.startswith("/anilibria/"):
            body = anilibria(p[len("/anilibria"):], a, host)
        elif p.startswith("/shikimori/"):
            body = shikimori(p[len("/shikimori"):])
        elif p.startswith("/kodik/"):
            body = kodik(p[len("/kodik"):], a)
        if body is None:
            return self.send(404, '{"error":"not found"}', "application/json")
        if isinstance(body, str):
            return self.send(200, body, "text/html; charset=utf-8")
        self.send(200, json.dumps(body, ensure_ascii=False), "application/json; charset=utf-8")

    do_POST = do_GET

    def log_message(self, *args):  # quiet: a caller that never reads stderr must not block us
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    server.daemon_threads = True
    print("PORT %d" % server.server_port, flush=True)
    server.serve_forever()
