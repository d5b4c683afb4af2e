#!/usr/bin/env python3
# A small fake of the three calls of GitHub's REST API that cibot makes, for running it on this machine:
# POST /gists, POST /repos/{owner}/{repo}/issues/{number}/comments and
# PATCH /repos/{owner}/{repo}/issues/comments/{id}. It keeps what it receives in memory and prints it.
# Usage: python3 stubs/github_api.py PORT
import itertools
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
ids = itertools.count(1)
gists = {}
comments = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read(self):
        if "Authorization" not in self.headers:
            self.answer(401, {"message": "Requires authentication"})
            return None
        if self.headers.get("Transfer-Encoding") != "chunked":
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        data = b""
        while size := int(self.rfile.readline(), 16):
            data += self.rfile.read(size + 2)[:-2]
        self.rfile.readline()
        return json.loads(data)

    def do_POST(self):
        body = self.read()
        if body is None:
            return
        pr = re.fullmatch(r"/repos/([^/]+)/([^/]+)/issues/(\d+)/comments", self.path)
        if self.path != "/gists" and not pr:
            return self.answer(404, {"message": "Not Found"})
        new_id = next(ids)
        if pr:
            comments[new_id] = body["body"]
            print(f"=== comment {new_id} on {pr[1]}/{pr[2]}#{pr[3]}\n{body['body']}", flush=True)
            return self.answer(201, {"id": new_id, "body": body["body"]})
        gists[new_id] = body
        print(f"=== gist {new_id}: {body.get('description')}", flush=True)
        for name, file in body["files"].items():
            print(f"--- {name}\n{file['content']}", flush=True)
        url = f"http://localhost:{PORT}/gists/{new_id}"
        return self.answer(201, {"id": str(new_id), "html_url": url})

    def do_PATCH(self):
        body = self.read()
        if body is None:
            return
        match = re.fullmatch(r"/repos/[^/]+/[^/]+/issues/comments/(\d+)", self.path)
        if not match or int(match[1]) not in comments:
            return self.answer(404, {"message": "Not Found"})
        comments[int(match[1])] = body["body"]
        print(f"=== comment {match[1]} updated\n{body['body']}", flush=True)
        return self.answer(200, {"id": int(match[1]), "body": body["body"]})


if __name__ == "__main__":
    print(f"Fake GitHub API on http://localhost:{PORT}", flush=True)
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
