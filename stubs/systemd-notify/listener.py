#!/usr/bin/env python3
"""Stand-in for systemd's notification socket (sd_notify, NOTIFY_SOCKET) of a Type=notify service.

Binds a unix datagram socket at the given path and prints every message it receives (READY=1, STATUS=...).
Start the portal with NOTIFY_SOCKET=<path> in its environment, with /run/systemd/system present.
Usage: python3 stubs/systemd-notify/listener.py [path]   (default target/notify.sock)
"""
import os
import socket
import sys

path = sys.argv[1] if len(sys.argv) > 1 else "target/notify.sock"
if os.path.exists(path):
    os.remove(path)
sock = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
sock.bind(path)
print(f"listening on {path}", flush=True)
while True:
    print(sock.recv(4096).decode("utf-8", "replace"), flush=True)
