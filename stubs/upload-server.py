#!/usr/bin/env python3
"""Stand-in for the server the plugin uploads to (files as multipart forms, build data as JSON).

Stores what each request carries under --dir: an upload at <endpoint>/<app>/<id or "-">/<name>
with <name>.meta.json (app, token, id, name), a JSON body at <endpoint>/<n>.json; every request is
also listed in requests.jsonl. Answers 200 with {}; 400 when a request lacks what its endpoint
needs; 404 for an unknown endpoint. Start: python3 stubs/upload-server.py --port 8765 --dir DIR
(--port 0 picks a free port; the first line printed is "listening on <port>").
"""
import argparse
import email.parser
import email.policy
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

UPLOADS = {
    'upload/mapping': ('app', 'token', 'id', 'name', 'file'),
    'upload/il2cpp': ('app', 'token', 'id', 'name', 'file'),
    'upload/sourcemap': ('app', 'token', 'id', 'name', 'file'),
    'upload/ndk': ('app', 'token', 'name', 'file'),
}
JSON_POSTS = ('build/static', 'build/dynamic')
lock = Lock()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        endpoint = self.path.strip('/')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if endpoint in JSON_POSTS:
            try:
                json.loads(body)
            except ValueError as e:
                return self.answer(400, {'error': 'body is not JSON: %s' % e})
            with lock:
                folder = os.path.join(args.dir, endpoint)
                os.makedirs(folder, exist_ok=True)
                path = os.path.join(folder, '%d.json' % len(os.listdir(folder)))
                with open(path, 'wb') as f:
                    f.write(body)
                self.record({'endpoint': endpoint, 'stored': path})
            return self.answer(200, {})
        if endpoint not in UPLOADS:
            return self.answer(404, {'error': 'unknown endpoint ' + endpoint})
        fields = {}
        if self.headers.get_content_type() == 'multipart/form-data':
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + body)
            for part in message.iter_parts():
                fields[part.get_param('name', header='content-disposition')] = part.get_payload(decode=True)
        missing = [name for name in UPLOADS[endpoint] if not fields.get(name)]
        if missing:
            return self.answer(400, {'error': 'missing ' + ', '.join(missing)})
        meta = {k: fields[k].decode() for k in ('app', 'token', 'id', 'name') if k in fields}
        with lock:
            folder = os.path.join(args.dir, endpoint, meta['app'], meta.get('id', '-'))
            path = os.path.join(folder, meta['name'])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(fields['file'])
            with open(path + '.meta.json', 'w') as f:
                json.dump(meta, f)
            self.record(dict(meta, endpoint=endpoint, stored=path))
        self.answer(200, {})

    def record(self, entry):
        with open(os.path.join(args.dir, 'requests.jsonl'), 'a') as f:
            f.write(json.dumps(entry) + '\n')

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--dir', required=True)
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    server = ThreadingHTTPServer(('localhost', args.port), Handler)
    print('listening on %d' % server.server_address[1], flush=True)
    server.serve_forever()
