"""Stand-in for the remote services, which can't be had here: the Selenium hub (/wd/hub), the
REST API, the test-reporting collector, the usage-event endpoints and the snapshot server. It
answers from what it is sent, keeps no canned data, and prints one line per request.
Usage: python3 server.py PORT"""
import json, re, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

page_urls = {}  # session id -> the url the driver navigated to
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'  # keep-alive: Java's HttpClient reuses the connection

    def handle_one(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        with lock:
            print(self.command, self.path, body, flush=True)
        sent = json.loads(body) if body.strip().startswith('{') else {}
        hub = re.match(r'/wd/hub/session(?:/([^/]+)(/.*)?)?$', self.path)
        if hub and self.command == 'POST' and not hub.group(1):
            caps = sent.get('capabilities', {})
            caps = dict(caps.get('alwaysMatch', {}), **(caps.get('firstMatch') or [{}])[0])
            answer = {'value': {'sessionId': uuid.uuid4().hex, 'capabilities': caps}}
        elif hub and hub.group(2) == '/url' and self.command == 'POST':
            page_urls[hub.group(1)] = sent.get('url')
            answer = {'value': None}
        elif hub and hub.group(2) == '/url':
            answer = {'value': page_urls.get(hub.group(1))}
        elif hub and hub.group(2) == '/execute/sync' and not sent['script'].startswith('browserstack_executor'):
            # the driver reads the page source through a script
            answer = {'value': '<html><body>%s</body></html>' % page_urls.get(hub.group(1))}
        elif hub:
            answer = {'value': None}
        elif self.path == '/api/v1/builds':
            answer = {'jwt': uuid.uuid4().hex, 'build_hashed_id': uuid.uuid4().hex}
        elif self.path == '/percy/healthcheck':
            answer = {'success': True}
        else:
            answer = dict(sent, success=True)
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_one

    def log_message(self, *args):
        pass


ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
