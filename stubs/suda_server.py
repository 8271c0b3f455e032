#!/usr/bin/env python3
"""Stand-in for the university's sign-in server (https://signin.example/ in APIHelper), which can't
be had here: a small working replacement of the calls in SudaApi, on the standard library alone.
Data (students, courses, who takes what, the term's start) come from a JSON file; tokens and
sign-ins live in memory while it runs. The app reaches it as its HTTPS proxy (the JVM's
https.proxyHost and https.proxyPort): each CONNECT tunnel is answered with TLS under the given
certificate for signin.example, which the app's side has to trust, and the calls run inside it.

    python3 stubs/suda_server.py 8080 stubs/suda_data.json stub.crt stub.key
"""
import datetime
import json
import secrets
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

DATA = {}
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TOKENS = {}   # accessToken -> sno
SIGNINS = {}  # (sno, constId) -> time of the sign-in


def week_of(day):
    return (day - datetime.date.fromisoformat(DATA["termStart"])).days // 7 + 1


def const_id(course, week):
    return course["id"] * 1000 + week


def courses_of(sno):
    return [c for c in DATA["courses"] if c["id"] in DATA["takes"].get(sno, [])]


def open_course(sno):
    """The student's course in session now, on this machine's clock, or None."""
    now = datetime.datetime.now()
    hm = now.strftime("%H:%M")
    for c in courses_of(sno):
        if c["weekCode"] == now.isoweekday() and c["beginSignTime"] <= hm <= c["endTime"]:
            return c
    return None


def open_const_id(sno):
    """The constId of the student's session open now, or 0."""
    c = open_course(sno)
    return const_id(c, week_of(datetime.date.today())) if c else 0


def student_of(sno):
    s = next(s for s in DATA["students"] if s["sno"] == sno)
    return {k: v for k, v in s.items() if k != "password"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def logged_in(self):
        auth = self.headers.get("Authorization", "")
        return TOKENS.get(auth[len("Basic "):]) if auth.startswith("Basic ") else None

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.close_connection = False

    def do_POST(self):
        path = urlsplit(self.path).path
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if path == "/login":
            return self.login(body)
        sno = self.logged_in()
        if sno is None:
            return self.send_error(401)
        if path == "/signin":
            return self.signin(sno, body.get("constId"))
        self.send_error(404)

    def do_GET(self):
        path = urlsplit(self.path).path
        sno = self.logged_in()
        if sno is None:
            return self.send_error(401)
        if path == "/currentcourse":
            c = open_course(sno)
            week = week_of(datetime.date.today())
            course = dict(c, constId=const_id(c, week), currentWeek="第%d周" % week) if c else None
            return self.reply({"code": 0, "course": course})
        if path == "/studentcourses":
            return self.reply({"code": 0, "courses": courses_of(sno)})
        if path == "/student":
            return self.reply(student_of(sno))
        if path.startswith("/signhistory/"):
            return self.sign_history(sno, path[len("/signhistory/"):])
        self.send_error(404)

    def login(self, body):
        sno, password = body.get("sno"), body.get("password")
        if not sno or not password or not any(
                s["sno"] == sno and s["password"] == password for s in DATA["students"]):
            return self.reply({"code": 1, "message": "学号或密码错误"})
        token = secrets.token_hex(16)
        TOKENS[token] = sno
        self.reply({"code": 0, "accessToken": token, "student": student_of(sno),
                    "constId": open_const_id(sno)})

    def signin(self, sno, constid):
        if not constid or constid != open_const_id(sno):
            return self.send_error(500)
        if (sno, constid) in SIGNINS:
            return self.reply({"code": 1, "message": "本周已签到"})
        SIGNINS[(sno, constid)] = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")
        self.reply({"code": 0})

    def sign_history(self, sno, course_id):
        course = next((c for c in courses_of(sno) if str(c["id"]) == course_id), None)
        if course is None:
            return self.send_error(404)
        self.reply([{"week": "第%d周" % w, "created": SIGNINS.get((sno, const_id(course, w)), "0")}
                    for w in range(1, week_of(datetime.date.today()) + 1)])


if __name__ == "__main__":
    port, data_file = int(sys.argv[1]), sys.argv[2]
    TLS.load_cert_chain(sys.argv[3], sys.argv[4])
    with open(data_file, encoding="utf-8") as f:
        DATA.update(json.load(f))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
