"""The app's server: it serves the page, index.html beside this file, on 127.0.0.1, and hands
each of the page's calls to ArchiveEngine, whose JSON goes back to the page as it is."""
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from java import jclass

HERE = os.path.dirname(os.path.abspath(__file__))

_server = None
_lock = threading.Lock()


def engine():
    return jclass("com.lorviVio.lorviVio.ArchiveEngine")


# One route a call of ArchiveEngine; each takes the JSON that the page posts.
ROUTES = {
    "/formats": lambda a: engine().formats(bool(a.get("writable"))),
    "/list": lambda a: engine().list(a["archive"], a.get("password", "")),
    "/extract": lambda a: engine().extract(a["archive"], a["dest"], a.get("password", ""),
                                           a.get("only", ""), bool(a.get("overwrite"))),
    "/create": lambda a: engine().create(a["out"], a["format"], a["sources"],
                                         int(a.get("level", 5)), a.get("password", "")),
    "/progress": lambda a: engine().progress(),
    "/cancel": lambda a: engine().cancel() or '{"ok":true}',
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/":
            return self.answer(404, "text/plain", b"Not found")
        with open(os.path.join(HERE, "index.html"), "rb") as f:
            self.answer(200, "text/html; charset=utf-8", f.read())

    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, "text/plain", b"Not found")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.answer(200, "application/json", route(json.loads(body or b"{}")).encode("utf-8"))

    def answer(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def start():
    """Serves on a free port, on threads, and returns the page's address; the same one while it runs."""
    global _server
    with _lock:
        if _server is None:
            _server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
            threading.Thread(target=_server.serve_forever, daemon=True).start()
        return "http://127.0.0.1:%d/" % _server.server_address[1]


def stop():
    global _server
    with _lock:
        if _server is not None:
            _server.shutdown()
            _server.server_close()
            _server = None
