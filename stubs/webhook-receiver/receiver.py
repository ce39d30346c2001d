#!/usr/bin/env python3
"""Stand-in for the webhook receivers (Slack, Teams, ...) that the portal POSTs event alerts and tests to.

Prints each request it receives (method, path, headers, body) and answers 200; a path /s/<code> answers <code>.
Usage: python3 stubs/webhook-receiver/receiver.py [port]   (default 18180, on 127.0.0.1)
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def _receive(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        print(f"--- {self.command} {self.path}", flush=True)
        for name, value in self.headers.items():
            print(f"{name}: {value}")
        print(body.decode("utf-8", "replace"), flush=True)
        code = int(self.path[3:]) if self.path.startswith("/s/") else 200
        self.send_response(code)
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"ok")

    do_POST = do_PUT = do_GET = _receive

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18180
    print(f"webhook receiver on http://127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
