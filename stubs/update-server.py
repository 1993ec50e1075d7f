#!/usr/bin/env python3
"""Stand-in for the app's update server, which com.ralteza.initauth.InitAuth asks for the newest version.

Serves one folder on 127.0.0.1: GET / answers {"versionCode": N, "apkurl": URL} for the APK in it
with the highest versionCode, read from the number that ends its name (hdpopt_2.apk is versionCode 2),
or 404 when it holds none; GET /NAME serves that file.
Usage: python3 stubs/update-server.py FOLDER [PORT]   (port 8090 by default, the manifest's UPGRADE_URL)"""
import json
import os
import re
import sys
from functools import partial
from http.server import HTTPServer, SimpleHTTPRequestHandler


class UpdateHandler(SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/":
            return super().do_GET()
        apks = [(int(m.group(1)), name) for name in os.listdir(self.directory)
                for m in [re.search(r"(\d+)\.apk$", name)] if m]
        if not apks:
            return self.send_error(404, "no APK in the folder")
        version_code, name = max(apks)
        body = json.dumps({"versionCode": version_code,
                           "apkurl": f"http://{self.headers['Host']}/{name}"}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


port = int(sys.argv[2]) if len(sys.argv) > 2 else 8090
HTTPServer(("127.0.0.1", port), partial(UpdateHandler, directory=sys.argv[1])).serve_forever()
